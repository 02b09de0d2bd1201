// Stand-ins for CameraX video-recording internals (library internals, not served here): only the
// members DispatchRunnable uses.
package video

import androidx.concurrent.futures.CallbackToFutureAdapter
import encoder.ObserverRegistry
import encoder.VideoEncoderConfig
import java.util.concurrent.Executor
import processing.EncoderSession

interface AudioStreamCallback

interface SurfaceUpdateListener

class VideoSettings(val bitrate: Int)

class MediaSettings(val mimeType: String, val videoSettings: VideoSettings)

/** Hands the session the completer of its ready (kind 0) or released (kind 1) future. */
class SessionFutureResolver(val session: EncoderSession, val kind: Int) : CallbackToFutureAdapter.Resolver {
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer): Any? {
        session.completers[kind] = completer
        return "session $kind"
    }
}

class VideoRecorder(
    val encoderFactory: Any?,
    val sequentialExecutor: Executor,
    val executor: Executor,
    val mediaSpec: ObserverRegistry,
    val encoderProfiles: Map<String, Int>?,
    val dataSpaceQuirkEnabled: Boolean,
) {
    var encoderSession = EncoderSession(encoderFactory, sequentialExecutor, executor)
    var videoEncoderConfig: VideoEncoderConfig? = null
    var persistentRecording = false

    fun hasPersistentRecording() = persistentRecording

    companion object {
        @JvmStatic
        fun currentValue(spec: ObserverRegistry): Any? = spec.value
    }
}

class SurfaceRequestHandler(val recorder: VideoRecorder)
