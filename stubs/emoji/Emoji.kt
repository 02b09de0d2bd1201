// Stand-ins for EmojiCompat's font loading (library internals, not served here).
package emoji

import android.content.Context
import androidx.emoji2.text.EmojiCompat
import java.util.concurrent.Executor

class EmojiConfigLoader(val context: Context)

class EmojiConfig(val metadataLoader: FontMetadataLoader)

/** Loads font metadata from a font provider: keeps the callback it is handed. */
class FontMetadataLoader(val authority: String) {
    val lock = Any()
    var executor: Executor? = null
    var callback: LoaderCallbackWrapper? = null

    fun load(callback: LoaderCallbackWrapper) {
        synchronized(lock) { this.callback = callback }
    }
}

class LoaderCallbackWrapper(val callback: EmojiCompat.MetadataRepoLoaderCallback, val executor: Executor)
