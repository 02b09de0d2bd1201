// Stand-in for a renamed androidx.concurrent completer (library internal, not served here): sets
// the value or the failure of the future it completes.
package androidx.concurrent.futures

import com.google.common.util.concurrent.SettableFuture

class k_2(private val future: SettableFuture<Any?>) {
    fun b(value: Any?): Boolean = future.set(value)

    fun d(error: Throwable): Boolean = future.setException(error)
}
