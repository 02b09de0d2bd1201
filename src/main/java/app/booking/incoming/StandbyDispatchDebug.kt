/*
 * Logs whether a duty-check answer was sent or failed, with its check id, under one fixed tag.
 */
package app.booking.incoming

import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.util.Log

/** Debug logging of duty-check answers, in debuggable builds only. */
internal object StandbyDispatchDebug {

    fun onDutyCheckSuccess(context: ContextWrapper, checkId: String) = log(context, "answer sent id=$checkId")

    fun onDutyCheckFailure(context: ContextWrapper, checkId: String) = log(context, "answer failed id=$checkId")

    private fun log(context: ContextWrapper, message: String) {
        // The flag is read from the context's application info on every call; when it is clear the
        // message is dropped.
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d("VeloraDutyCheck", message)
        }
    }
}
