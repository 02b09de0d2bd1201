// Stand-ins for CameraX's future utilities (library internals, not served here): they hand on to
// Guava's futures.
package futures

import com.google.common.util.concurrent.AbstractFuture
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

/** A future that has already failed with [error]. */
class FailedFuture(error: Throwable, val kind: Int) : AbstractFuture<Any?>() {
    init {
        setException(error)
    }
}

object FutureUtils {
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun addCallback(future: ListenableFuture<*>, callback: FutureCallback<Any?>, executor: Executor) =
        Futures.addCallback(future as ListenableFuture<Any?>, callback, executor)

    @JvmStatic
    fun <V> nonCancellationPropagating(future: ListenableFuture<V>): ListenableFuture<V> =
        Futures.nonCancellationPropagating(future)
}
