/*
 * Gives tests a handle on the app's three method channels. Dart installs a handler on each that
 * records every call the app makes and answers with a null success, call sends a method to the app
 * and returns its Reply, and launchMain sets up MainActivity before wiring a Dart to it.
 */
package com.jaldavik.tnta

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

const val INCOMING = "com.jaldavik.tnta/incoming_booking"
const val DUTY = "com.jaldavik.tnta/duty_location"
const val UPDATE = "com.jaldavik.tnta/app_update"

/** What the app replied to one call from the Dart side. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result }
    override fun error(code: String, message: String?, details: Any?) { errorCode = code }
    override fun notImplemented() { notImplemented = true }
}

/** Plays the Dart side of the app's channels. */
class Dart(val activity: MainActivity) {
    /**
     * Read through the engine each time, so it fails if the activity holds no engine.
     */
    private val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val received = ArrayList<Pair<String, MethodCall>>()

    init {
        for (channel in listOf(INCOMING, DUTY, UPDATE)) {
            messenger.setDartHandler(channel) { call, result ->
                received.add(channel to call)
                result.success(null)
            }
        }
    }

    /**
     * Tests read the Reply right after this returns, so they rely on callApp answering before it
     * returns.
     */
    fun call(channel: String, method: String, args: Any? = null) =
        Reply().also { messenger.callApp(channel, MethodCall(method, args), it) }

    fun calls(method: String) = received.filter { it.second.method == method }.map { it.second.arguments }
}

fun launchMain(): Pair<ActivityController<MainActivity>, Dart> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    return controller to Dart(controller.get())
}
