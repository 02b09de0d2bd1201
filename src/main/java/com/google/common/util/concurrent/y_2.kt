package com.google.common.util.concurrent

import app.dispatch.StateObserver
import com.jaldavik.tnta.MainActivity

/**
 * Runnable selected by [kind]:
 *
 *  - kind 24: [a] is the [MainActivity]; sends the location map [b] to Dart on its duty_location
 *    channel as "onLocation".
 *  - kind 17: hands [b] to the observer [a].
 */
class y_2(
    val kind: Int,
    val a: Any?,
    val b: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            24 -> (a as MainActivity).dutyLocationChannel?.invokeMethod("onLocation", b)
            else -> (a as StateObserver).onNewData(b)
        }
    }
}
