// Stand-ins for CameraX processing internals (library internals, not served here).
package processing

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import core.SurfaceRequestInfo
import encoder.VideoEncoderConfig
import java.util.concurrent.Executor
import renderer.GlRenderer

/** state: 0 not initialized, 1 initializing, 2 configuring, 3 ready, 4 released. */
class EncoderSession(val encoderFactory: Any?, val sequentialExecutor: Executor, val executor: Executor) {
    var state = 0
    var surfaceRequest: SurfaceRequestInfo? = null
    var config: VideoEncoderConfig? = null
    var readyFuture: ListenableFuture<*>? = null
    var releasedFuture: ListenableFuture<*>? = null
    val completers = HashMap<Int, CallbackToFutureAdapter.Completer>()
}

class ProcessorOutput

class SurfaceProcessor(val renderer: GlRenderer) {
    var released = false
}
