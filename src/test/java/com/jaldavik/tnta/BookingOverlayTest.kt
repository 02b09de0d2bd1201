/*
 * Drives BookingOverlayService through Robolectric as the host would: each ride intent goes
 * through show, which creates the service once and hands later intents to the same instance.
 * Assertions read the overlay window's cards and header, the ride state kept by IncomingRideStore,
 * and fields written to documents. Tests cover card contents and countdown, both distance sources,
 * accept, decline and timeout, duty checks answered through a callable, and dismissal.
 */
package com.jaldavik.tnta

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.booking.incoming.IncomingRideStore
import com.google.firebase.functions.FirebaseFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class BookingOverlayTest {
    /**
     * Kept across show calls so later intents reach the same service; lateinit because the first
     * show builds it.
     */
    private lateinit var overlay: ServiceController<BookingOverlayService>

    @Before
    fun setUp() {
        Host.reset()
        ShadowSettings.setCanDrawOverlays(true)
    }

    /**
     * Pickup and drop texts derive from the id, so cards can be told apart; extras add or override
     * fields, always as strings, coordinates included.
     */
    private fun ride(id: String, vararg extras: Pair<String, String>) =
        Intent(Host.app, BookingOverlayService::class.java).putExtra("rideId", id).apply {
            putExtra("pickup", "Pickup $id")
            putExtra("drop", "Drop $id")
            putExtra("amount", "₹450")
            for ((k, v) in extras) putExtra(k, v)
        }

    private fun show(intent: Intent) {
        // The first intent creates the service with start id 1; later ones reuse the controller
        // with start id 2, like a further start of a running service.
        overlay = if (::overlay.isInitialized) overlay.withIntent(intent).startCommand(0, 2)
        else Robolectric.buildService(BookingOverlayService::class.java, intent).create().startCommand(0, 1)
    }

    private fun cards(): List<View> {
        // single() fails the test unless exactly one overlay window is up.
        val container = Host.overlays().single().findViewById<ViewGroup>(R.id.cardContainer)
        return (0 until container.childCount).map { container.getChildAt(it) }
    }

    /**
     * Finds a card by its pickup text; single() fails if none or several match.
     */
    private fun card(id: String) = cards().single { Host.texts(it).contains("Pickup $id") }

    private fun header() = Host.overlays().single().findViewById<TextView>(R.id.headerText).text.toString()

    private fun assertShows(card: View, vararg texts: String) =
        assertTrue(Host.texts(card).toString(), Host.texts(card).containsAll(texts.toList()))

    /**
     * The countdown text is expected as a number followed by " sec".
     */
    private fun secondsLeft(card: View) =
        card.findViewById<TextView>(R.id.cardCountdown).text.toString().removeSuffix(" sec").toInt()

    private fun handled(id: String) = IncomingRideStore.loadHandledRideIds(Host.app).contains(id)

    @Test
    fun eachRideBecomesACardWithItsDetailsCountdownAndAlert() {
        // The driver position comes from Dart's shared preferences as strings; 12.0,77.0 against
        // pickup 13.0,77.0 is one degree of latitude, about 111.2 km.
        Host.prefs().edit().putString("flutter.driver_lat", "12.0").putString("flutter.driver_lng", "77.0").commit()
        show(ride("a", "distance" to "12", "pickupLat" to "13.0", "pickupLng" to "77.0"))
        show(ride("b", "pickupType" to "scheduled", "scheduledAt" to "2026-12-24T09:30:00", "bookingType" to "rental", "rentalHours" to "4 hrs"))
        // A repeated ride id must not add a card: the header still counts two.
        show(ride("a"))

        assertEquals("2 INCOMING REQUESTS", header())
        assertEquals(2, cards().size)
        assertShows(card("a"), "LOCAL TRIP", "NOW", "Drop a", "₹450", "12 KM TRIP", "111.2 KM AWAY")
        assertShows(card("b"), "RENTAL TRIP", "24 Dec, 09:30 AM", "4 HRS")
        // Card b has no pickup coordinates, so it shows no distance-away line.
        assertFalse(Host.texts(card("b")).any { it.endsWith("KM AWAY") })

        val shownAtFirst = secondsLeft(card("a"))
        Host.idle(10_000)
        // Idling 10 000 ms is expected to lower the shown seconds by exactly 10.
        assertEquals(shownAtFirst - 10, secondsLeft(card("a")))
        assertEquals(setOf("a", "b"), IncomingRideStore.loadActiveRides(Host.app).keys)
        assertTrue(IncomingRideStore.ringtonePlayer!!.isPlaying)
    }

    @Test
    fun theDistanceFallsBackToTheDriversFirestoreLocation() {
        Host.signIn("driver-km")
        Host.document("app_users/driver-km").set(mapOf("latitude" to 12.0, "longitude" to 77.0))
        show(ride("a", "pickupLat" to "13.0", "pickupLng" to "77.0"))
        // The distance is read only after idling, since the driver's document answer may come
        // after the card is drawn.
        Host.idle()
        assertShows(card("a"), "111.2 KM AWAY")
    }

    @Test
    fun acceptOpensTheAppWithTheRideAndRemovesTheCard() {
        Host.signIn("driver-1")
        // A pending local trip from the Dart side, which accept is expected to clear.
        Host.prefs().edit().putString("flutter._pending_local_trip", "{}").commit()
        show(ride("a", "customerName" to "Asha"))
        // Tapping the card body is the accept gesture.
        card("a").findViewById<View>(R.id.cardBody).performClick()

        val opened = Host.nextActivity()!!
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("INCOMING_BOOKING_ACCEPT_REQUESTED", opened.action)
        assertEquals("a", opened.getStringExtra("rideId"))
        assertEquals("Asha", opened.getStringExtra("customerName"))
        assertEquals("driver-1", opened.getStringExtra("driverId"))
        assertTrue(handled("a"))
        assertFalse(Host.prefs().contains("flutter._pending_local_trip"))
        assertTrue(Host.overlays().isEmpty())
        // With its only card gone the service stops itself.
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf)
    }

    @Test
    fun acceptWithNobodySignedInOnlyRemovesTheCard() {
        // With nobody signed in, accept opens nothing and marks nothing handled, yet the card
        // still goes.
        show(ride("a"))
        show(ride("b"))
        card("a").findViewById<View>(R.id.cardBody).performClick()
        assertNull(Host.nextActivity())
        assertFalse(handled("a"))
        assertEquals("1 INCOMING REQUEST", header())
    }

    @Test
    fun declineRecordsTheRejectionAndTheLastCardTearsDown() {
        Host.signIn("driver-2")
        // The earlier rejecter must stay first: the driver is appended, not written over.
        Host.document("rides/a").set(mapOf("rejectedDrivers" to listOf("other")))
        show(ride("a"))
        show(ride("b"))
        card("a").findViewById<View>(R.id.btnDecline).performClick()

        assertEquals(listOf("other", "driver-2"), Host.field("rides/a", "rejectedDrivers"))
        assertTrue(handled("a"))
        assertEquals("1 INCOMING REQUEST", header())
        // One card is left, so the service keeps running.
        assertFalse(shadowOf(overlay.get()).isStoppedBySelf)

        // Card b is left alone; 62 s of idling is expected to outlast its countdown, after which
        // it is handled, the window goes, the service stops and the ringtone no longer plays.
        Host.idle(62_000)
        assertTrue(handled("b"))
        assertTrue(Host.overlays().isEmpty())
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf)
        assertFalse(IncomingRideStore.ringtonePlayer?.isPlaying ?: false)
    }

    @Test
    fun aDutyCheckCountsOnTheSixtySecondScaleAndIsAnsweredThroughTheCallable() {
        Host.signIn("driver-3")
        // A 10-second window still shows between 55 and 59 after one second, so the card counts on
        // the 60-second scale, not from 10.
        show(ride("check-1", "bookingMode" to "duty_check", "windowSeconds" to "10"))
        Host.idle(1_000)
        assertTrue(secondsLeft(card("check-1")) in 55..59)
        card("check-1").findViewById<View>(R.id.btnDecline).performClick()

        // A duty check's decline goes to the dutyCheckRespond callable with its checkId and
        // action, and writes nothing to the rides document.
        val call = FirebaseFunctions.received.single()
        assertEquals("dutyCheckRespond", call.name)
        assertEquals(mapOf("checkId" to "check-1", "action" to "reject"), call.data)
        assertNull(Host.field("rides/check-1", "rejectedDrivers"))
    }

    @Test
    fun dismissRemovesOneCardOrEverything() {
        show(ride("a"))
        show(ride("b"))
        // With a rideId the dismiss removes that card alone; without one, every card and the
        // service go.
        val dismiss = Intent(Host.app, BookingOverlayService::class.java).setAction("com.jaldavik.tnta.DISMISS_OVERLAY")
        show(Intent(dismiss).putExtra("rideId", "a"))
        assertEquals(listOf("1 INCOMING REQUEST"), listOf(header()))
        assertEquals(setOf("b"), IncomingRideStore.loadActiveRides(Host.app).keys)

        show(ride("c"))
        show(dismiss)
        assertTrue(Host.overlays().isEmpty())
        assertTrue(IncomingRideStore.loadActiveRides(Host.app).isEmpty())
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf)
    }
}
