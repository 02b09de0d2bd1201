// Stand-in for Firebase App Check's SafetyNet provider (outside code, not served here): hands the
// availability checker to the waiting task.
package com.google.firebase.appcheck.safetynet.internal

import android.content.Context
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.TaskCompletionSource

object SafetyNetAppCheckProvider {
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun checkAvailability(availability: GoogleApiAvailability?, context: Context?, source: TaskCompletionSource<*>?) {
        (source as TaskCompletionSource<Any?>?)?.setResult(availability)
    }
}
