// Stand-ins for datatransport's context and event (library internals, not served here).
package transport

class TransportContext(val backendName: String)

data class TransportEvent(val payload: Any?, val backend: String? = null)
