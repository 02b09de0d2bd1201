/*
 * Drives the incoming-offer screen from launch to close. The offer helper starts the activity with
 * a fixed pickup, drop and fare plus optional string extras; each test then taps a button or
 * advances the main looper's fake clock. The checks cover the countdown in tripLabel, the alert
 * player held by IncomingRideStore and the active and handled ride records there. They also cover
 * the intent sent to MainActivity, the callable payload for duty checks and the rejectedDrivers
 * field written to Firestore.
 */
package com.jaldavik.tnta

import android.app.KeyguardManager
import android.content.Intent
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

@RunWith(RobolectricTestRunner::class)
class IncomingBookingActivityTest {
    @Before
    fun setUp() {
        Host.reset()
        // The offer shows over the lock screen.
        shadowOf(Host.app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    /**
     * All extras go in as strings, numbers included, such as distance "8" or windowSeconds "10".
     * An extra given later with the same key replaces the default.
     */
    private fun offer(rideId: String, vararg extras: Pair<String, String>): IncomingBookingActivity {
        val intent = Intent(Host.app, IncomingBookingActivity::class.java).putExtra("rideId", rideId)
            .putExtra("pickup", "MG Road").putExtra("drop", "Airport").putExtra("amount", "₹300")
        for ((k, v) in extras) intent.putExtra(k, v)
        // Robolectric's setup runs create, start, postCreate, resume and visible, so the returned
        // screen is already resumed and shown.
        return Robolectric.buildActivity(IncomingBookingActivity::class.java, intent).setup().get()
    }

    private fun IncomingBookingActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads the seconds left from a label such as "TRIP REQUEST ... 60s" by cutting off the prefix
     * and the trailing s. A label of any other shape makes toInt throw NumberFormatException.
     */
    private fun IncomingBookingActivity.secondsShown() =
        text(R.id.tripLabel).removePrefix("TRIP REQUEST ... ").removeSuffix("s").toInt()

    @Test
    fun theOfferShowsItsDetailsWithACountdownAndAnAlert() {
        val screen = offer("r-1", "carType" to "sedan", "distance" to "8")
        assertEquals(listOf("MG Road", "Airport", "₹300", "SEDAN", "8 KM"),
            listOf(R.id.tvPickup, R.id.tvDrop, R.id.tvAmount, R.id.tvCarType, R.id.tvDistance).map { screen.text(it) })
        val first = screen.secondsShown()
        Host.idle(10_000)
        // Ten seconds of fake time must take exactly ten off the label, for example 60 to 50, so
        // the countdown has to follow the looper clock.
        assertEquals(first - 10, screen.secondsShown())
        assertTrue(IncomingRideStore.ringtonePlayer!!.isPlaying)
        assertTrue(IncomingRideStore.loadActiveRides(Host.app).containsKey("r-1"))
    }

    @Test
    fun aNewOfferReplacesTheAlertOfThePreviousOne() {
        offer("r-5")
        val first = IncomingRideStore.ringtonePlayer!!
        offer("r-6")
        // The second offer is a different ride, and its arrival must stop the first player while
        // the store now holds a playing player for r-6.
        assertFalse(first.isPlaying)
        assertTrue(IncomingRideStore.ringtonePlayer!!.isPlaying)
    }

    @Test
    fun aDutyCheckCountsOnTheSixtySecondScale() {
        val screen = offer("check-2", "bookingMode" to "duty_check", "windowSeconds" to "10")
        Host.idle(1_000)
        // A windowSeconds of 10 does not shorten the shown count. After one second it must still
        // read 55 to 59, a count from about sixty.
        assertTrue(screen.secondsShown() in 55..59)
    }

    @Test
    fun acceptHandsTheRideToMainActivity() {
        val screen = offer("r-2", "customerName" to "Asha")
        screen.findViewById<TextView>(R.id.btnAccept).performClick()
        // Accept must start MainActivity with the accept action and forward the offer's extras,
        // both the added customerName and the default drop.
        val opened = Host.nextActivity()!!
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("INCOMING_BOOKING_ACCEPT_REQUESTED", opened.action)
        assertEquals("Asha", opened.getStringExtra("customerName"))
        assertEquals("Airport", opened.getStringExtra("drop"))
        assertTrue(screen.isFinishing)
        // The ride must be recorded as handled, which makes later messages for r-2 be dropped as
        // MessagingTest checks, and the alert player must be cleared.
        assertTrue(IncomingRideStore.loadHandledRideIds(Host.app).contains("r-2"))
        assertNull(IncomingRideStore.ringtonePlayer)
    }

    @Test
    fun acceptingADutyCheckAnswersTheCallableAndBringsTheAppForward() {
        Host.signIn("driver-4")
        val screen = offer("check-3", "bookingMode" to "duty_check")
        screen.findViewById<TextView>(R.id.btnAccept).performClick()
        // A duty check is answered once through the callable with its check id and action.
        // MainActivity is then opened with no action, so no accept is handed over.
        assertEquals(mapOf("checkId" to "check-3", "action" to "accept"), FirebaseFunctions.received.single().data)
        val opened = Host.nextActivity()!!
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertNull(opened.action)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aRejectedOrTimedOutRideRecordsTheDriverThenCloses() {
        Host.signIn("driver-5")
        // Only r-3 and r-4 get documents, so the reject write for r-gone has nothing to update.
        for (id in listOf("r-3", "r-4")) Host.document("rides/$id").set(emptyMap())
        val tapped = offer("r-3")
        tapped.findViewById<TextView>(R.id.btnReject).performClick()
        assertEquals(listOf("driver-5"), Host.field("rides/r-3", "rejectedDrivers"))
        // Rejecting does not finish the screen at once; it closes only after idle runs the work
        // posted when the write completes.
        assertFalse(tapped.isFinishing)
        Host.idle()
        assertTrue(tapped.isFinishing)

        val timedOut = offer("r-4")
        // Sixty-one seconds passes the roughly sixty-second window, so the offer times out and
        // records the driver as a reject tap does.
        Host.idle(61_000)
        assertEquals(listOf("driver-5"), Host.field("rides/r-4", "rejectedDrivers"))
        assertTrue(timedOut.isFinishing)

        // A failed write still closes the screen.
        val gone = offer("r-gone")
        gone.findViewById<TextView>(R.id.btnReject).performClick()
        Host.idle()
        assertTrue(gone.isFinishing)
    }

    @Test
    fun aDutyCheckIsRejectedThroughTheCallableAndOnTimeoutJustCloses() {
        Host.signIn("driver-7")
        offer("check-4", "bookingMode" to "duty_check").findViewById<TextView>(R.id.btnReject).performClick()
        assertEquals(mapOf("checkId" to "check-4", "action" to "reject"), FirebaseFunctions.received.single().data)

        val timedOut = offer("check-5", "bookingMode" to "duty_check", "windowSeconds" to "5")
        Host.idle(6_000)
        assertTrue(timedOut.isFinishing)
        // The five-second check times out within six seconds and only closes; the callable count
        // stays at the one request from the earlier reject.
        assertEquals(1, FirebaseFunctions.received.size)
    }
}
