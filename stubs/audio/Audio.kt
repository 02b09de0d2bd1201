// Stand-ins for CameraX audio internals (library internals, not served here): only the members
// DispatchRunnable uses.
package audio

import android.media.AudioManager
import android.media.AudioRecord
import callback.DispatchCallback
import executors.CallbackExecutor
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import video.AudioStreamCallback

/** state: 0 configured, 1 started, 2 stopped, 3 released. */
class AudioSource {
    var state: Any? = 0
    var callbackExecutor: Executor? = null
    var callback: DispatchCallback? = null
}

class AudioStreamImpl(val audioRecord: AudioRecord) {
    val started = AtomicBoolean(false)
    val released = AtomicBoolean(false)
    var callback: AudioStreamCallback? = null
    var callbackExecutor: CallbackExecutor? = null
    var recordingCallback: RecordingCallback? = null

    fun checkNotReleased() = check(!released.get()) { "AudioStream has been released." }
}

class AudioStreamWrapper(val stream: AudioStreamImpl)

class RecordingCallback(val stream: AudioStreamImpl) : AudioManager.AudioRecordingCallback()
