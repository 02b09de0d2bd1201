// Stand-in for EmojiCompat's metadata load callback (androidx.emoji2, not served here).
package androidx.emoji2.text

class EmojiCompat {
    fun interface MetadataRepoLoaderCallback {
        fun onFailed(error: Throwable)
    }
}
