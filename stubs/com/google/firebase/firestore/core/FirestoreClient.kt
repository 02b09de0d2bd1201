// Stand-ins for Firestore's client core (outside code, not served here): the client keeps what it
// is handed and completes the caller's task or observer.
package com.google.firebase.firestore.core

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.PipelineResultObserver
import com.google.firebase.firestore.bundle.BundleReader

class AsyncEventListener(private val listener: (Any?, FirebaseFirestoreException?) -> Unit) {
    companion object {
        @JvmStatic
        fun dispatchEvent(listener: AsyncEventListener?, value: Any?, error: FirebaseFirestoreException?) {
            listener?.listener?.invoke(value, error)
        }
    }
}

class FirestoreClient {
    val received = ArrayList<Any?>()

    companion object {
        /** Writes the mutations. */
        @JvmStatic
        fun write(client: FirestoreClient?, mutations: List<*>?, source: TaskCompletionSource<*>?) {
            client?.received?.addAll(mutations.orEmpty())
            source?.setResult(null)
        }

        /** Loads a bundle. */
        @JvmStatic
        fun loadBundle(client: FirestoreClient?, reader: BundleReader?, task: LoadBundleTask?) {
            client?.received?.add(reader)
            task?.reader = reader
        }

        /** Runs a pipeline. */
        @JvmStatic
        fun executePipeline(client: FirestoreClient?, pipeline: Any?, observer: PipelineResultObserver?) {
            client?.received?.add(pipeline)
            observer?.onResult(pipeline)
        }

        /** Looks up a named query. */
        @JvmStatic
        fun getNamedQuery(client: FirestoreClient?, name: String?, source: TaskCompletionSource<*>?) {
            client?.received?.add(name)
            source?.setResult(null)
        }
    }
}
