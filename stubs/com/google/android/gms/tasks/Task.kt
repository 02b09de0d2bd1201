// Stand-in for Play services tasks (outside code, not served here): a Task completes once, through
// its TaskCompletionSource, and its listeners run on the main thread, as the real ones do.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> internal constructor() {
    private val pending = ArrayList<(Task<T>) -> Unit>()
    var isComplete = false
        private set
    var isSuccessful = false
        private set
    var exception: Exception? = null
        private set
    /**
     * In this stub, result stays null while the task is incomplete or failed, unlike Play
     * services' getResult, which throws.
     */
    var result: T? = null
        private set

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> =
        whenDone { if (it.isSuccessful) listener.onSuccess(it.result as T) }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> =
        whenDone { task -> task.exception?.let { listener.onFailure(it) } }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = whenDone { listener.onComplete(it) }

    private fun whenDone(listener: (Task<T>) -> Unit): Task<T> {
        synchronized(this) {
            if (!isComplete) {
                pending.add(listener)
                return this
            }
        }
        post(listener)
        return this
    }

    private fun post(listener: (Task<T>) -> Unit) {
        Handler(Looper.getMainLooper()).post { listener(this) }
    }

    internal fun complete(value: T?, error: Exception?) {
        val listeners: List<(Task<T>) -> Unit>
        synchronized(this) {
            check(!isComplete) { "Task is already complete" }
            result = value
            exception = error
            isSuccessful = error == null
            isComplete = true
            listeners = ArrayList(pending)
            pending.clear()
        }
        listeners.forEach { post(it) }
    }
}

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(result: T?) = task.complete(result, null)

    fun setException(e: Exception) = task.complete(null, e)
}
