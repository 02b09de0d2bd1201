package app.booking.incoming

import android.location.Location
import android.os.Handler
import tasks.ValueDeliveryTask
import com.jaldavik.tnta.MainActivity
import kotlin.coroutines.CoroutineContext

/**
 * Two-argument callback selected by [kind]:
 *
 *  - kind 0: location sink — [primary] is the Handler and [secondary] the
 *    [MainActivity]; posts a map of the location fields and the stationary flag.
 *  - any other kind: [primary] is an array and [secondary] a running index;
 *    stores each element passed in at that index.
 */
class CallbackAdapter(
    val kind: Int,
    val primary: Any?,
    val secondary: Any?,
) : (Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?): Unit = when (kind) {
        0 -> {
            // The casts assume the kind 0 wiring; any other argument types throw
            // ClassCastException.
            val streamHandler = primary as Handler
            val outerActivity = secondary as MainActivity
            val loc = p1 as Location
            val stationary = p2 as Boolean
            // The location map is posted through the handler rather than sent from the callback
            // thread.
            streamHandler.post(
                ValueDeliveryTask(24, outerActivity, hashMapOf(
                    "latitude" to loc.latitude,
                    "longitude" to loc.longitude,
                    "accuracy" to loc.accuracy.toDouble(),
                    "speed" to loc.speed.toDouble(),
                    "timestamp" to loc.time,
                    "stationary" to stationary,
                ))
            )
            Unit
        }

        else -> {
            @Suppress("UNCHECKED_CAST")
            val elements = primary as Array<CoroutineContext?>
            val counter = secondary as kotlin.jvm.internal.Ref.IntRef
            val element = p2 as CoroutineContext.Element
            // The counter is post-incremented, so consecutive calls fill the slots in order; once
            // the array is full, an out-of-bounds exception is thrown.
            elements[counter.element++] = element
            Unit
        }
    }
}
