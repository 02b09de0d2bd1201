/*
 * Answers a duty check by calling the dutyCheckRespond callable in region asia-south1 with the
 * check id and an accept or reject action. Success and failure are passed on to
 * StandbyDispatchDebug. Nothing is sent when the check id is empty or no user is signed in.
 * parseSeconds turns a raw string into a countdown length.
 */
package app.booking.incoming

import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions

internal object DutyCheckResponder {

    fun reject(context: ContextWrapper, checkId: String) = respond(context, checkId, "reject")

    fun accept(context: ContextWrapper, checkId: String) = respond(context, checkId, "accept")

    private fun respond(context: ContextWrapper, checkId: String, action: String) {
        if (checkId.isEmpty()) return
        val uid = runCatching {
            FirebaseAuth.getInstance().currentUser?.uid
        }.getOrNull()?.takeIf { it.isNotEmpty() }
        if (uid == null) {
            // The skip is logged only in debuggable builds.
            if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Log.d("VeloraDutyCheck", "$action skipped — no signed-in driver")
            }
            return
        }
        // runCatching catches only exceptions thrown while building or issuing the call; failures
        // reported later reach the failure listener instead.
        runCatching {
            FirebaseFunctions.getInstance("asia-south1")
                .getHttpsCallable("dutyCheckRespond")
                .call(
                    mapOf(
                        "checkId" to checkId,
                        "action" to action,
                    ),
                )
                .addOnSuccessListener {
                    StandbyDispatchDebug.onDutyCheckSuccess(context, checkId)
                }
                .addOnFailureListener {
                    StandbyDispatchDebug.onDutyCheckFailure(context, checkId)
                }
        }.onFailure { t ->
            if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                android.util.Log.d("VeloraDutyCheck", "$action threw: ${t.javaClass.simpleName}")
            }
        }
    }

    fun parseSeconds(raw: String?): Int {
        // Null input, non-numbers and values outside 1..120 all fall back to 10; for example " 45
        // " gives 45 and "0" gives 10.
        val n = raw?.trim()?.toIntOrNull() ?: return 10
        return if (n in 1..120) n else 10
    }
}
