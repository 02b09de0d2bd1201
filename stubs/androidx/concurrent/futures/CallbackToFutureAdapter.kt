// Stand-in for androidx.concurrent's CallbackToFutureAdapter (not served here): its Completer sets
// the value or the failure of the future it completes.
package androidx.concurrent.futures

import com.google.common.util.concurrent.SettableFuture

class CallbackToFutureAdapter {
    class Completer(private val future: SettableFuture<Any?>) {
        fun set(value: Any?): Boolean = future.set(value)

        fun setException(error: Throwable): Boolean = future.setException(error)
    }
}
