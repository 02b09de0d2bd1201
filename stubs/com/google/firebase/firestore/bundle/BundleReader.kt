// Stand-in for Firestore's BundleReader (outside code, not served here): a type only.
package com.google.firebase.firestore.bundle

class BundleReader
