// Stand-in for a renamed EmojiCompat load callback (library internal, not served here).
package android.support.v4.media.session

fun interface a_2 {
    fun l0(error: Throwable)
}
