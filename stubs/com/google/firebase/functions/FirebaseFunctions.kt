// Stand-in for Cloud Functions callables (a server, not reachable here): each call completes and
// is kept, with its region, name and data, so a run can see what the server received.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseFunctions private constructor(val region: String) {

    fun getHttpsCallable(name: String) = HttpsCallableReference(region, name)

    class ReceivedCall(val region: String, val name: String, val data: Any?)

    companion object {
        /** Every call the server received, oldest first. */
        @JvmField
        val received = ArrayList<ReceivedCall>()

        @JvmStatic
        fun getInstance(region: String) = FirebaseFunctions(region)
    }
}

class HttpsCallableReference(val region: String, val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> {
        synchronized(FirebaseFunctions.received) {
            FirebaseFunctions.received.add(FirebaseFunctions.ReceivedCall(region, name, data))
        }
        return TaskCompletionSource<HttpsCallableResult>().apply { setResult(HttpsCallableResult(null)) }.task
    }
}

class HttpsCallableResult(val data: Any?)
