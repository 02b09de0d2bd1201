// Stand-in for renamed library helpers (library internals, not served here).
package utils

import android.content.Context
import android.content.Intent
import android.os.Looper
import emoji.EmojiConfig
import emoji.FontMetadataLoader

object Utils {
    /** A config for the first installed emoji font provider, or null when there is none. */
    @JvmStatic
    fun createEmojiConfig(context: Context): EmojiConfig? =
        context.packageManager.queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .firstOrNull()?.providerInfo?.let { EmojiConfig(FontMetadataLoader(it.authority)) }

    @JvmStatic
    fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()
}
