// Stand-ins for CameraX encoder internals (library internals, not served here): only the members
// DispatchRunnable uses.
package encoder

import android.util.Size
import app.dispatch.StateObserver
import app.dispatch.TimebaseInfo
import java.util.concurrent.Executor

interface EncoderCallback {
    fun onEncodeError(e: EncodeException)
    fun onEncodeStop()
}

class EncodeException(val kind: Int, message: String?, cause: Throwable?) : Exception(message, cause)

/** Tells the callback that encoding stopped. */
class CallbackTask(val callback: EncoderCallback, val kind: Int) : Runnable {
    override fun run() = callback.onEncodeStop()
}

class CodecCallback(val encoder: EncoderImpl)

enum class DataSpace { UNSPECIFIED, SDR_DEFAULT }

/** An observable value and the observers that get it on their executors. */
class ObserverRegistry(var value: Any?) {
    val observers = HashMap<StateObserver, Executor>()
}

class SurfaceInput

data class VideoEncoderConfig(
    val mimeType: String,
    val profile: Int,
    val inputTimebase: TimebaseInfo?,
    val resolution: Size,
    val colorFormat: Int,
    val dataSpace: DataSpace,
    val frameRate: Int,
    val captureFrameRate: Int,
    val iFrameInterval: Int,
    val bitrate: Int,
)
