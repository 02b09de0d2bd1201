// Stand-in for CameraX's encoder-config resolver (library internal, not served here): builds
// the config for a known codec profile.
package androidx.camera.video.internal.config

import android.util.Range
import android.util.Size
import app.dispatch.TimebaseInfo
import core.DynamicRangeSpec
import encoder.VideoEncoderConfig
import encoderconfig.DefaultConfigSupplier
import java.util.function.Supplier
import video.VideoSettings

class VideoEncoderConfigVideoProfileResolver(
    val mimeType: String,
    val timebase: TimebaseInfo?,
    val videoSettings: VideoSettings,
    val resolution: Size,
    val profile: Int,
    val dynamicRange: DynamicRangeSpec?,
    val frameRateRange: Range<*>,
    val kind: Int,
) : Supplier<VideoEncoderConfig> {
    override fun get(): VideoEncoderConfig =
        DefaultConfigSupplier(mimeType, timebase, videoSettings, resolution, dynamicRange, frameRateRange).get()
            .copy(profile = profile)
}
