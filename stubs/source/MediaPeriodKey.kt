// Stand-in for ExoPlayer's MediaPeriodId (library internal, not served here).
package source

data class MediaPeriodKey(val uid: Any?)
