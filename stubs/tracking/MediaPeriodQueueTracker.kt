// Stand-in for ExoPlayer's MediaPeriodQueueTracker (library internal, not served here).
package tracking

import com.google.common.collect.ImmutableList
import playback.PeriodInfo
import source.MediaPeriodKey

class MediaPeriodQueueTracker {
    var queue: List<*>? = null
    var playingPeriod: Any? = null
    var readingPeriod: MediaPeriodKey? = null
    var currentPeriod: MediaPeriodKey? = null
    var period: Any? = null
    var timeline: Any? = null

    fun updateTimelines(timeline: Any?) {
        this.timeline = timeline
    }

    companion object {
        /** The playing period, else the head of the queue. */
        @JvmStatic
        fun findCurrentPeriod(player: Any?, queue: ImmutableList<*>?, playingPeriod: MediaPeriodKey?, period: PeriodInfo?): MediaPeriodKey? =
            playingPeriod ?: queue?.firstOrNull() as MediaPeriodKey?
    }
}
