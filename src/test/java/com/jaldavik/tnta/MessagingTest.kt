/*
 * Feeds data messages straight into IncomingBookingMessagingService.onMessageReceived and checks
 * where each one ends up. A local_trip_request goes to Flutter when the app process is foreground
 * and the keyguard unlocked. Otherwise it goes to the overlay service when overlays may be drawn,
 * and else to a full-screen notification on the local_trips channel. A ride already handled is
 * dropped. A duty_check_resolved message marks the ride handled and takes its offer down, and any
 * other type goes to Flutter.
 */
package com.jaldavik.tnta

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import app.booking.incoming.IncomingRideStore
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    /**
     * Built lazily, so creation happens after setUp's reset, at the first receive in that test.
     */
    private val service by lazy { Robolectric.buildService(IncomingBookingMessagingService::class.java).create().get() }
    private val notifications get() = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
    private val offer = mapOf("type" to "local_trip_request", "rideId" to "ride-7", "pickup" to "MG Road", "drop" to "Airport")

    @Before
    fun setUp() {
        Host.reset()
        appInView(false)
    }

    private fun appInView(visible: Boolean) {
        val am = Host.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The only process entry is the app's own package. IMPORTANCE_FOREGROUND stands for the
        // app being in view and IMPORTANCE_CACHED for it not being.
        val info = ActivityManager.RunningAppProcessInfo(Host.app.packageName, 1, null).apply {
            importance = if (visible) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }
        shadowOf(am).setProcesses(listOf(info))
    }

    /**
     * The RemoteMessage is built from the data map alone, with no notification part.
     */
    private fun receive(data: Map<String, String>) = service.onMessageReceived(RemoteMessage(data))

    @Test
    fun aTripRequestGoesToFlutterWhenTheAppIsInViewAndUnlocked() {
        appInView(true)
        receive(offer)
        assertEquals(offer, FlutterFirebaseMessagingService.handedToDart.single().data)

        // Locking the keyguard while still in the foreground must stop the hand-off: Flutter keeps
        // its single message and a notification is posted instead.
        shadowOf(Host.app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        receive(offer)
        assertEquals(1, FlutterFirebaseMessagingService.handedToDart.size)
        assertTrue(notifications.allNotifications.isNotEmpty())
    }

    @Test
    fun aTripRequestGoesToTheOverlayWhenItMayBeDrawn() {
        ShadowSettings.setCanDrawOverlays(true)
        receive(offer)
        val started = Host.nextService()!!
        assertEquals(BookingOverlayService::class.java.name, started.component!!.className)
        assertEquals("Airport", started.getStringExtra("drop"))
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun elseATripRequestPostsAFullScreenNotification() {
        receive(offer)
        // The notification id is the ride id's String.hashCode, which lets a later resolved
        // message for the same ride find and cancel it.
        val posted = notifications.getNotification("ride-7".hashCode())
        assertEquals("local_trips", posted.channelId)
        val screen = shadowOf(posted.fullScreenIntent).savedIntent
        assertEquals(IncomingBookingActivity::class.java.name, screen.component!!.className)
        assertEquals("MG Road", screen.getStringExtra("pickup"))
        assertNull(Host.nextService())
    }

    @Test
    fun anAnsweredRideIsDropped() {
        IncomingRideStore.markRideHandled(Host.app, "ride-7")
        appInView(true)
        receive(offer)
        assertTrue(FlutterFirebaseMessagingService.handedToDart.isEmpty())
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun aResolvedDutyCheckTakesItsOfferDown() {
        receive(offer)
        // Marks the ride active until a minute from now, as a shown offer would be; the resolved
        // message must act on that entry.
        IncomingRideStore.markRideActive(Host.app, "ride-7", System.currentTimeMillis() + 60_000)
        receive(mapOf("type" to "duty_check_resolved", "rideId" to "ride-7", "outcome" to "another_driver"))

        assertTrue(IncomingRideStore.loadHandledRideIds(Host.app).contains("ride-7"))
        assertNull(notifications.getNotification("ride-7".hashCode()))
        val dismiss = Host.nextService()!!
        assertEquals("com.jaldavik.tnta.DISMISS_OVERLAY", dismiss.action)
        assertEquals("ride-7", dismiss.getStringExtra("rideId"))
        // The toast appears only after the looper runs, so it is posted rather than shown inline,
        // and the outcome another_driver picks its text.
        Host.idle()
        assertEquals("This trip went to another driver", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDutyCheckResolvedElsewhereTellsNobodyWhenNotShownHere() {
        // ride-8 was never marked active, so no toast may appear even after idling.
        receive(mapOf("type" to "duty_check_resolved", "rideId" to "ride-8", "outcome" to "another_driver"))
        Host.idle()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun otherMessagesGoToFlutter() {
        receive(mapOf("type" to "chat", "text" to "hi"))
        assertEquals("chat", FlutterFirebaseMessagingService.handedToDart.single().data["type"])
    }
}
