package com.jaldavik.tnta

import compat.ServiceStarter

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import app.booking.incoming.IncomingRideStore

import tasks.MainThreadTask

import com.google.firebase.messaging.RemoteMessage

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService

/**
 * FCM service that shows incoming booking offers natively and passes
 * every other message on to the Flutter plugin.
 */
class IncomingBookingMessagingService : FlutterFirebaseMessagingService() {
    /**
     * Order matters. duty_check_resolved is handled first. Any other non-offer type goes to the
     * plugin. A redelivered offer is dropped. A visible, unlocked app gets the offer through the
     * plugin. Otherwise the offer goes to the overlay if allowed, and to a full-screen
     * notification as the last resort.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // duty_check_resolved and local_trip_request are handled here;
        // other messages go to FlutterFirebaseMessagingService.
        val type = remoteMessage.data["type"]

        if (type == "duty_check_resolved") {
            val rideId = remoteMessage.data["rideId"] ?: ""
            Log.d("TNTA_FCM", "duty check resolved id=$rideId")
            // The offer is still active on this device but went to another
            // driver: handle that on the main thread. Checked before
            // markRideHandled below.
            if (remoteMessage.data["outcome"] == "another_driver" && rideId.isNotEmpty()) {
                val active = IncomingRideStore.loadActiveRides(this)
                if (active.containsKey(rideId)) {
                    Handler(Looper.getMainLooper()).post(MainThreadTask(this, 10))
                }
            }
            if (rideId.isNotEmpty()) {
                IncomingRideStore.markRideHandled(this, rideId)
                // Also clear the tray entry for this offer.
                try {
                    val nm = getSystemService(NotificationManager::class.java)
                    // Same id scheme (rideId.hashCode()) as the notification posted below.
                    nm?.cancel(rideId.hashCode())
                } catch (e: Throwable) {
                    Log.w("TNTA_FCM", "tray cancel failed: ${e.message}")
                }
            }
            // The overlay for this offer is stale once it is resolved —
            // take it down.
            try {
                // The dismiss request is sent even when rideId is empty.
                val st = android.content.Intent(this, BookingOverlayService::class.java).apply {
                    action = "com.jaldavik.tnta.DISMISS_OVERLAY"
                    putExtra("rideId", rideId)
                }
                ServiceStarter.start(this, st)
            } catch (e: Throwable) {
                Log.w("TNTA_FCM", "overlay dismiss failed: ${e.message}")
            }
            return
        }

        if (type != "local_trip_request") {
            super.onMessageReceived(remoteMessage)
            return
        }

        // Drop a redelivered offer that was already answered on this device.
        val rideId = remoteMessage.data["rideId"] ?: ""
        if (rideId.isNotEmpty() &&
            IncomingRideStore.loadHandledRideIds(this).contains(rideId)) {
            Log.d(
                "TNTA_FCM",
                "rideId=$rideId already answered on this device — ignoring redelivery"
            )
            return
        }

        // App in the foreground and not behind the lock screen: leave the
        // offer to the Flutter side.
        val activityManager =
            getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // A null process list counts as not visible.
        val isAppVisible = activityManager?.runningAppProcesses?.any {
            it.processName == packageName &&
                it.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } == true
        // A missing KeyguardManager counts as unlocked.
        val isScreenIdle = isAppVisible &&
            (getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)
                ?.isKeyguardLocked != true
        if (isScreenIdle) {
            super.onMessageReceived(remoteMessage)
            return
        }

        // With overlay permission, show the offer through the overlay service.
        if (Settings.canDrawOverlays(this)) {
            val intent = Intent(
                this,
                BookingOverlayService::class.java,
            ).apply {
                // Every data entry is copied as a String extra, so the overlay gets the same keys
                // as the FCM payload.
                for ((key, value) in remoteMessage.data) {
                    putExtra(key, value)
                }
            }
            ServiceStarter.start(this, intent)
            return
        }

        // Create the local_trips channel if it doesn't exist yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(
                NotificationManager::class.java,
            )
            if (nm != null &&
                nm.getNotificationChannel(
                    "local_trips",
                ) == null
            ) {
                val channel = NotificationChannel(
                    "local_trips",
                    "Local Trips",
                    NotificationManager.IMPORTANCE_HIGH,
                )
                channel.description = "Incoming trip requests"
                channel.enableVibration(true)
                channel.enableLights(true)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                nm.createNotificationChannel(channel)
            }
        }

        val data = remoteMessage.data
        val hRideId = data["rideId"] ?: ""
        val pickup = data["pickup"] ?: "Pickup"
        val drop = data["drop"] ?: "Drop"

        // Key the notification on the ride id so a redelivered offer
        // replaces its tray entry; fall back to a unique id when there is
        // no rideId.
        val notifId =
            if (hRideId.isNotEmpty()) hRideId.hashCode()
            else System.currentTimeMillis().toInt()

        // Activity intent — used by contentIntent (tap) and as the
        // fullScreenIntent (lock-screen escalation).
        val activityIntent = Intent(
            this,
            IncomingBookingActivity::class.java,
        ).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            for ((key, value) in data) {
                putExtra(key, value)
            }
        }
        // The two PendingIntents wrap the same intent and differ only in request code, which keeps
        // them apart. FLAG_UPDATE_CURRENT refreshes the extras when an offer is redelivered.
        val contentPendingIntent = PendingIntent.getActivity(
            this,
            notifId + 1,
            activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
        )
        val fullScreenPendingIntent = PendingIntent.getActivity(
            this,
            notifId,
            activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
        )

        val builder = NotificationCompat.Builder(this, "local_trips")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(
                "🚕 New Trip Request"
            )
            .setContentText(
                "$pickup → $drop"
            )
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(
                NotificationCompat.VISIBILITY_PUBLIC,
            )
            .setAutoCancel(true)
            .setTimeoutAfter(65_000L)
            .setContentIntent(contentPendingIntent)
            .setFullScreenIntent(
                fullScreenPendingIntent,
                true,
            )

        // Auto-cancel on tap. The entry also removes itself after 65 s, a little past the 60 s
        // offer window.
        val notification = builder.build()
        val nm = getSystemService(NotificationManager::class.java)
        nm?.notify(notifId, notification)
    }
}
