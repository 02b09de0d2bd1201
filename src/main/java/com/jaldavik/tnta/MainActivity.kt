/*
 * Hosts the Flutter UI and links it to native booking code over three MethodChannels, each served
 * by a NativeMethodHandler built with its own selector number. configureFlutterEngine creates the
 * channels and points TntaDutyLocationService's static sinks at adapters that hold this activity;
 * cleanUpFlutterEngine clears the sinks and two of the channels. An accept intent from
 * IncomingBookingActivity, arriving through onStart or onNewIntent, has its string extras copied
 * and sent to Dart as incomingBookingAcceptRequested when engineReady is set.
 */
package com.jaldavik.tnta

import location.AvailabilityCallback

import android.content.Intent

import app.booking.incoming.CallbackAdapter
import app.booking.incoming.DutyOverlay
import app.booking.incoming.IncomingBookingResult
import app.booking.incoming.NativeMethodHandler

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    var incomingBookingChannel: MethodChannel? = null
    var dutyLocationChannel: MethodChannel? = null
    private var appUpdateChannel: MethodChannel? = null
    /**
     * Holds the latest accept extras and is replaced by each new accept intent.
     */
    var pendingExtras: java.util.HashMap<String, String>? = null
    var engineReady = false

    /** Detect a booking accept Intent and capture its string extras. Called
     *  from both onStart and onNewIntent. The extras are kept in
     *  pendingExtras and sent to Dart right away when the engine is ready. */
    private fun handleBookingIntent(intent: Intent?) {
        if (intent?.action != "INCOMING_BOOKING_ACCEPT_REQUESTED"
        ) {
            return
        }
        val extras = intent.extras ?: return
        val map = java.util.HashMap<String, String>()
        for (key in extras.keySet()) {
            // Extras that are not strings give null from getString and are left out of the map.
            extras.getString(key)?.let { map[key] = it }
        }
        // Clearing the action stops a later onStart from dispatching the same intent again, since
        // onNewIntent stores it as the current intent.
        intent.action = null
        pendingExtras = map
        if (engineReady) {
            // Engine is already up — dispatch directly.
            incomingBookingChannel?.invokeMethod(
                "incomingBookingAcceptRequested",
                map,
                IncomingBookingResult(this),
            )
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // The sinks are static, so nulling them drops the service's hold on adapters that
        // reference this activity.
        TntaDutyLocationService.locationSink = null
        TntaDutyLocationService.availabilitySink = null
        dutyLocationChannel?.setMethodCallHandler(null)
        dutyLocationChannel = null
        appUpdateChannel?.setMethodCallHandler(null)
        appUpdateChannel = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        incomingBookingChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.jaldavik.tnta/incoming_booking",
        ).also { channel ->
            channel.setMethodCallHandler(
                NativeMethodHandler(this, 0),
            )
        }

        dutyLocationChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.jaldavik.tnta/duty_location",
        ).also { channel ->
            channel.setMethodCallHandler(
                NativeMethodHandler(this, 1),
            )
        }

        val mainHandler = android.os.Handler(
            android.os.Looper.getMainLooper(),
        )
        TntaDutyLocationService.locationSink =
            CallbackAdapter(0, mainHandler, this)
        TntaDutyLocationService.availabilitySink =
            AvailabilityCallback(4, mainHandler, this)

        // App-update channel
        appUpdateChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.jaldavik.tnta/app_update",
        ).also { channel ->
            channel.setMethodCallHandler(
                NativeMethodHandler(this, 2),
            )
        }

        DutyOverlay.init(this)

        engineReady = false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keep getIntent() in sync so onStart's check also sees it.
        setIntent(intent)
        handleBookingIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Covers a cold start, where the accept intent is the launch intent rather than one
        // delivered through onNewIntent.
        handleBookingIntent(getIntent())
    }
}
