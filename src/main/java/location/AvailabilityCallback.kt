package location

import android.os.Handler
import com.jaldavik.tnta.MainActivity

/**
 * Availability sink of the duty location service: posts each value to Dart on the duty_location
 * channel through [handler], as "onAvailability".
 */
class AvailabilityCallback(
    val kind: Int,
    val handler: Handler,
    val activity: MainActivity,
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        handler.post { activity.dutyLocationChannel?.invokeMethod("onAvailability", available) }
    }
}
