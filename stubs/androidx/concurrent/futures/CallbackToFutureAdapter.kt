// Stand-in for androidx.concurrent's CallbackToFutureAdapter (not served here): makes a future
// that the resolver completes through the Completer it is handed, which sets the value or the
// failure of that future.
package androidx.concurrent.futures

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

class CallbackToFutureAdapter {
    fun interface Resolver {
        fun attachCompleter(completer: Completer): Any?
    }

    class Completer(private val future: SettableFuture<Any?>) {
        fun set(value: Any?): Boolean = future.set(value)

        fun setException(error: Throwable): Boolean = future.setException(error)
    }

    companion object {
        @JvmStatic
        fun getFuture(resolver: Resolver): ListenableFuture<Any?> {
            val future = SettableFuture.create<Any?>()
            try {
                resolver.attachCompleter(Completer(future))
            } catch (e: Exception) {
                future.setException(e)
            }
            return future
        }
    }
}
