// Stand-in for Firestore's pipeline request (outside code, not served here): a type only.
package pipeline

class PipelineRequest
