// Stand-ins for Firestore client types that DispatchRunnable names (outside code, not served here).
package com.google.firebase.firestore

import com.google.firebase.firestore.bundle.BundleReader

/** A bundle load in progress: keeps the reader it was given. */
class LoadBundleTask {
    var reader: BundleReader? = null
}

fun interface PipelineResultObserver {
    fun onResult(result: Any?)
}
