/*
 * Keeps incoming-ride state in the FlutterSharedPreferences file and holds the ringtone player.
 * Handled ride ids are stored as a comma-joined list capped at 50, with the oldest dropped first.
 * Active rides are stored as comma-joined rideId@expiryMillis pairs; expired pairs are filtered
 * out on load, so they disappear at the next save. Writes use commit(), which is synchronous. Each
 * preference access swallows its own exceptions, so failures are silent except for a log line in
 * markRideHandled.
 */
package app.booking.incoming

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.media.MediaPlayer
import android.util.Log
import java.util.ArrayList
import java.util.LinkedHashMap

internal object IncomingRideStore {

    /**
     * stopRingtone sets this to null before stopping the player, so a second call returns at once.
     */
    var ringtonePlayer: MediaPlayer? = null

    /**
     * Monitor held by IncomingBookingClickListener around stopRingtone.
     */
    val lock = Any()

    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun clearPendingTrip(ctx: Context) {
        try {
            // Removes only the pending local trip key; every other key in the file stays.
            ctx.getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE
            )
                .edit()
                .remove("flutter._pending_local_trip")
                .commit()
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun markRideHandled(context: Context, rideId: String) {
        if (rideId.isEmpty()) return
        try {
            val list = loadHandledRideIds(context)
            // A duplicate id is neither added again nor moved to the end, so it keeps its original
            // place in the order of removal.
            if (!list.contains(rideId)) {
                list.add(rideId)
                // Only the most recent 50 ride ids are remembered
                while (list.size > 50) list.removeAt(0)
                context.getSharedPreferences(
                    "FlutterSharedPreferences", Context.MODE_PRIVATE
                ).edit()
                    .putString(
                        "flutter.incoming_handled_ride_ids",
                        list.joinToString(",")
                    )
                    .commit()
                Log.d(
                    "VELORA_HANDLED", "marked rideId=" + rideId +
                            " (" + list.size + " remembered)"
                )
            }
        } catch (t: Exception) {
            Log.d("VELORA_HANDLED", "mark failed: " + t.message)
        }
    }

    fun loadHandledRideIds(context: Context): ArrayList<String> {
        return try {
            val raw = context
                .getSharedPreferences(
                    "FlutterSharedPreferences", Context.MODE_PRIVATE
                )
                .getString("flutter.incoming_handled_ride_ids", "")
                .orEmpty()
            // An empty stored value splits into a single empty token, which the filter drops,
            // giving an empty list.
            raw.split(",")
                .filter { it.isNotEmpty() }
                .toCollection(ArrayList())
        } catch (e: Exception) {
            ArrayList()
        }
    }

    /**
     * The result keeps the stored order; a repeated ride id takes the later expiry but stays in
     * its first position.
     */
    fun loadActiveRides(context: ContextWrapper): LinkedHashMap<String, Long> {
        val nowMs = System.currentTimeMillis()
        val out = LinkedHashMap<String, Long>()
        try {
            val raw = context
                .getSharedPreferences(
                    "FlutterSharedPreferences", Context.MODE_PRIVATE
                )
                .getString("flutter.incoming_native_active", "")
                .orEmpty()
            // Entries have the form rideId@expiryMillis; expired ones are skipped
            raw.split(",").forEach { token ->
                val at = token.indexOf('@')
                // at <= 0 skips tokens that have no '@' and tokens with an empty ride id; for
                // example, with now at 4000, "r1@5000" is kept and "r1@3000" is dropped.
                if (at <= 0) return@forEach
                val exp = token.substring(at + 1).toLongOrNull() ?: return@forEach
                if (exp > nowMs) {
                    out[token.substring(0, at)] = exp
                }
            }
        } catch (e: Exception) {
        }
        return out
    }

    @SuppressLint("CommitPrefEdits")
    fun saveActiveRides(context: ContextWrapper, m: Map<String, Long>) {
        try {
            val s = m.entries.joinToString(",") {
                it.key + "@" + it.value
            }
            context
                .getSharedPreferences(
                    "FlutterSharedPreferences", Context.MODE_PRIVATE
                )
                .edit()
                .putString("flutter.incoming_native_active", s)
                .commit()
        } catch (e: Exception) {
        }
    }

    /**
     * Loading drops expired entries, so every mark also prunes the stored list; marking an
     * existing id again replaces its expiry.
     */
    fun markRideActive(context: ContextWrapper, rideId: String, expiresAtMs: Long) {
        if (rideId.isEmpty()) return
        val m = loadActiveRides(context)
        m[rideId] = expiresAtMs
        saveActiveRides(context, m)
    }

    fun stopRingtone() {
        val player = ringtonePlayer ?: return
        ringtonePlayer = null
        // Stop and release each have their own try, so release still runs if stop throws.
        try {
            if (player.isPlaying) {
                player.stop()
            }
        } catch (e: Exception) {
        }
        try {
            player.release()
        } catch (e: Exception) {
        }
    }
}
