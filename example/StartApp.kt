// The start: Android is the app's host, and Robolectric serves it here. This does the host's
// part and no more: it launches MainActivity, grants the overlay permission as a user would,
// plays the Dart side once, and prints each reply and what the app then shows.
// Run with: mvn -B -q -Pstart test
package com.jaldavik.tnta

import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowSettings.setCanDrawOverlays(true)
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        fun dart(channel: String, method: String, args: Any? = null) {
            messenger.callApp("com.jaldavik.tnta/$channel", MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) = println("$method -> $result")
                override fun error(code: String, message: String?, details: Any?) = println("$method -> error $code")
                override fun notImplemented() = println("$method -> not implemented")
            })
        }
        dart("incoming_booking", "flutterReadyForIncomingBooking")
        dart("incoming_booking", "showNativeIncoming", mapOf(
            "rideId" to "ride-1", "pickup" to "MG Road", "drop" to "Airport", "amount" to "₹450",
            "distance" to "12", "pickupLat" to 12.97, "pickupLng" to 77.59,
        ))
        // The host starts the service that the app asked for.
        val started = shadowOf(activity.application).nextStartedService
        Robolectric.buildService(BookingOverlayService::class.java, started).create().startCommand(0, 1)
        dart("duty_location", "isRunning")
        dart("app_update", "getInstalledVersion")

        val wm = activity.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        for (window in Shadow.extract<ShadowWindowManagerImpl>(wm).views) {
            val type = (window.layoutParams as WindowManager.LayoutParams).type
            if (type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) continue
            println("Overlay shows:")
            printTexts(window, "  ")
        }
        println("Overlay permission granted: ${Settings.canDrawOverlays(activity)}")
    }

    private fun printTexts(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(indent + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), indent)
    }
}
