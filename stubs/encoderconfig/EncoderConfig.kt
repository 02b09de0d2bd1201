// Stand-ins for CameraX's encoder-config resolution (library internals, not served here).
package encoderconfig

import android.media.MediaCodecInfo
import android.util.Range
import android.util.Size
import app.dispatch.TimebaseInfo
import core.DynamicRangeSpec
import encoder.DataSpace
import encoder.VideoEncoderConfig
import java.util.function.Supplier
import video.MediaSettings
import video.VideoSettings

class MimeInfo(val mimeType: String, val profile: Int?)

object MimeResolver {
    /** The settings' codec type, with the profile that the encoder profiles give for it, if any. */
    @JvmStatic
    fun resolve(dynamicRange: DynamicRangeSpec?, settings: MediaSettings, encoderProfiles: Map<String, Int>?) =
        MimeInfo(settings.mimeType, encoderProfiles?.get(settings.mimeType))
}

/** Builds the config when no codec profile is known: surface input, top of the frame-rate range. */
class DefaultConfigSupplier(
    val mimeType: String,
    val timebase: TimebaseInfo?,
    val videoSettings: VideoSettings,
    val resolution: Size,
    val dynamicRange: DynamicRangeSpec?,
    val frameRateRange: Range<*>,
) : Supplier<VideoEncoderConfig> {
    override fun get(): VideoEncoderConfig {
        val frameRate = frameRateRange.upper as Int
        return VideoEncoderConfig(
            mimeType, -1, timebase, resolution, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
            DataSpace.UNSPECIFIED, frameRate, frameRate, 1, videoSettings.bitrate,
        )
    }
}
