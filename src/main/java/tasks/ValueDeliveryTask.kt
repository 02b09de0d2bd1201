package tasks

import app.dispatch.StateObserver
import com.jaldavik.tnta.MainActivity

/**
 * Runnable that delivers [value] to [target], selected by [kind]:
 *
 *  - kind 24: [target] is the [MainActivity]; sends the location map [value] to Dart on its
 *    duty_location channel as "onLocation".
 *  - kind 17: hands [value] to the observer [target].
 */
class ValueDeliveryTask(
    val kind: Int,
    val target: Any?,
    val value: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            24 -> (target as MainActivity).dutyLocationChannel?.invokeMethod("onLocation", value)
            else -> (target as StateObserver).onNewData(value)
        }
    }
}
