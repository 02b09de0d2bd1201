// Stand-in for CameraX's Logger (library internal, not served here): hands on to android.util.Log.
package log

import android.util.Log

object CameraLog {
    @JvmStatic
    fun debug(tag: String, message: String) = Log.d(tag, message)

    @JvmStatic
    fun warn(tag: String, message: String) = Log.w(tag, message)

    @JvmStatic
    fun error(tag: String, message: String, error: Throwable) = Log.e(tag, message, error)
}
