// Stand-in for a renamed ExoPlayer listener task (library internal, not served here): tells the
// listener its audio track was released.
package tasks

import support.AudioTrackListener

class ListenerTask(val listener: AudioTrackListener?, val kind: Int) : Runnable {
    override fun run() {
        listener?.onAudioTrackReleased()
    }
}
