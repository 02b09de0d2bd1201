// Stand-ins for CameraX and ExoPlayer support types (library internals, not served here).
package support

import android.util.Size
import app.dispatch.TimebaseInfo
import encoder.DataSpace
import encoder.VideoEncoderConfig

interface AudioTrackListener {
    fun onAudioTrackReleased()
}

class VideoEncoderConfigBuilder {
    lateinit var mimeType: String
    var profile = 0
    var inputTimebase: TimebaseInfo? = null
    lateinit var resolution: Size
    var colorFormat = 0
    lateinit var dataSpace: DataSpace
    var frameRate = 0
    var captureFrameRate = 0
    var iFrameInterval = 0
    var bitrate = 0

    /**
     * Unset frameRate and bitrate build as 0 here; the library's builder throws
     * IllegalStateException instead.
     */
    fun build() = VideoEncoderConfig(
        mimeType, profile, inputTimebase, resolution, colorFormat, dataSpace, frameRate, captureFrameRate,
        iFrameInterval, bitrate,
    )
}
