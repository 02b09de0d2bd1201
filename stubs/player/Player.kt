// Stand-ins for ExoPlayer's player and analytics collector (library internals, not served here).
package player

import tracking.MediaPeriodQueueTracker

class PlayerImpl(private val timeline: Any?) {
    fun getTimeline(): Any? = timeline
}

class AnalyticsCollector(val queueTracker: MediaPeriodQueueTracker, val player: Any?)

class PlayerHolder(val analytics: AnalyticsCollector)
