// Stand-in for ExoPlayer's Timeline.Period (library internal, not served here): a type only.
package playback

class PeriodInfo
