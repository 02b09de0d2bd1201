// Stand-in for Firestore's AsyncQueue helpers (outside code, not served here).
package com.google.firebase.firestore.util

import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

object AsyncQueue {
    /** Runs the task, keeps what it threw in failure[0], and releases done. */
    @JvmStatic
    fun runSync(task: Runnable?, failure: Array<Throwable>?, done: Semaphore?) {
        try {
            task?.run()
        } catch (t: Throwable) {
            failure?.set(0, t)
        } finally {
            done?.release()
        }
    }

    /** Runs the callable on the executor and completes source with its value or failure. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun callTask(task: Callable<*>?, executor: Executor?, source: TaskCompletionSource<*>?) {
        val target = source as TaskCompletionSource<Any?>?
        executor?.execute {
            try {
                target?.setResult(task?.call())
            } catch (e: Exception) {
                target?.setException(e)
            }
        }
    }
}
