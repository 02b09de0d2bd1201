// Stand-in for CameraX's AudioRecordCompat (library internal, not served here): hands on to the
// framework's AudioRecord recording callbacks (API 29).
package audiocompat

import android.media.AudioRecord
import audio.RecordingCallback
import java.util.concurrent.Executor

object AudioRecordCompat {
    @JvmStatic
    fun registerRecordingCallback(audioRecord: AudioRecord, executor: Executor?, callback: RecordingCallback?) =
        audioRecord.registerAudioRecordingCallback(requireNotNull(executor), requireNotNull(callback))

    @JvmStatic
    fun unregisterRecordingCallback(audioRecord: AudioRecord, callback: RecordingCallback) =
        audioRecord.unregisterAudioRecordingCallback(callback)
}
