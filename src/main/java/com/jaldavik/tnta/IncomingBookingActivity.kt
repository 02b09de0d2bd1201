/*
 * Shows a full-screen offer for an incoming ride or duty check, even over the lock screen, with a
 * looping alert sound and a countdown. onCreate reads the offer from string extras, starts the
 * sound in the shared player held by IncomingRideStore, records the ride as active with an expiry
 * and starts the timer. Accept, reject or, for a regular offer, the timer running out all go
 * through acceptBooking or rejectBooking, and the handled flag lets only the first of these act. A
 * regular accept hands the extras to MainActivity, a regular reject adds the driver to the ride's
 * rejectedDrivers in Firestore, and duty checks are answered through DutyCheckResponder.
 */
package com.jaldavik.tnta

import app.booking.incoming.DutyCheckResponder
import app.booking.incoming.IncomingRideStore
import callbacks.RejectRideCompleteListener

import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

class IncomingBookingActivity : Activity() {

    /**
     * Shows the countdown text and is rewritten on every timer tick.
     */
    lateinit var tripLabel: TextView

    /**
     * Cancelled on accept, reject and destroy so onFinish cannot fire after the offer is settled.
     */
    var countDownTimer: CountDownTimer? = null

    lateinit var btnAccept: Button
    lateinit var btnReject: Button

    /**
     * Empty when the intent has no rideId; accept and reject then only close the screen.
     */
    var rideId: String = ""
    /** "duty_check" for a duty check; anything else is a regular ride offer. */
    var bookingMode: String = ""

    /**
     * Offer details copied from the intent extras with display defaults, and sent back out as
     * extras when a regular offer is accepted.
     */
    var pickup: String = ""
    var drop: String = ""
    var amount: String = "0"
    var carType: String = ""
    var distance: String = ""
    var userId: String = ""
    var customerName: String = ""
    var customerPhone: String = ""

    // Set once the offer is accepted or rejected
    var handled = false

    companion object {
        // driver
        private const val RIDE_DURATION_MS = 60_000L
        // duty check
        private const val DUTY_DURATION_MS = 60_000L
        /**
         * Duty-check window used when the windowSeconds extra is missing, not a whole number, or
         * outside 1..120.
         */
        private const val DUTY_WINDOW_MS = 10_000L
    }

    /** Back is ignored; the driver has to accept or reject. */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Intentionally empty.
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On API 27 and up these activity calls take the place of the window flags used in the
        // else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {

            setShowWhenLocked(true)

            setTurnScreenOn(true)

            // No callback is passed, so whether the keyguard was actually dismissed is not
            // observed.
            getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(
                this,
                null
            )

        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }

        // The API 27+ branch sets no keep-screen-on flag, so this line gives it on every version.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        setContentView(R.layout.activity_incoming_booking)

        rideId = intent.getStringExtra("rideId") ?: ""
        bookingMode = intent.getStringExtra("bookingMode") ?: ""

        pickup = intent.getStringExtra("pickup") ?: "Pickup"

        drop = intent.getStringExtra("drop") ?: "Drop"

        amount = intent.getStringExtra("amount") ?: "0"

        carType = intent.getStringExtra("carType") ?: ""

        distance = intent.getStringExtra("distance") ?: ""

        userId = intent.getStringExtra("userId") ?: ""

        // Falls back to bookedByName when customerName is absent, then to an empty string.
        customerName =
            intent.getStringExtra("customerName")
                ?: intent.getStringExtra("bookedByName")
                ?: ""

        customerPhone =
            intent.getStringExtra("customerPhone") ?: ""

        tripLabel = findViewById(R.id.tripLabel)

        btnAccept = findViewById(R.id.btnAccept)
        btnReject = findViewById(R.id.btnReject)

        val tvPickup =
            findViewById<TextView>(R.id.tvPickup)

        val tvDrop =
            findViewById<TextView>(R.id.tvDrop)

        val tvAmount =
            findViewById<TextView>(R.id.tvAmount)

        val tvCarType =
            findViewById<TextView>(R.id.tvCarType)

        val tvDistance =
            findViewById<TextView>(R.id.tvDistance)

        tvPickup.text = pickup
        tvDrop.text = drop
        tvAmount.text = amount

        // An empty car type hides its view instead of showing a blank.
        if (carType.isNotEmpty()) {
            tvCarType.text = carType.uppercase()
        } else {
            tvCarType.visibility = View.GONE
        }

        // A missing or "0" distance hides the view; for example "12.5" is shown as "12.5 KM".
        if (distance.isNotEmpty() && distance != "0") {
            tvDistance.text = "$distance KM"
        } else {
            tvDistance.visibility = View.GONE
        }

        // Replace any ringtone a prior booking left running.
        synchronized(IncomingRideStore.lock) {
            // The slot is cleared before stopping, and stop and release each have their own try so
            // a failing stop still lets release run.
            IncomingRideStore.ringtonePlayer?.let { previous ->
                IncomingRideStore.ringtonePlayer = null
                try {
                    if (previous.isPlaying) {
                        previous.stop()
                    }
                } catch (e: Exception) {
                }
                try {
                    previous.release()
                } catch (e: Exception) {
                }
            }
            try {
                IncomingRideStore.ringtonePlayer = MediaPlayer.create(
                    applicationContext,
                    R.raw.ride_alert
                )?.apply {
                    // Keeps looping until stopRingtone is called from accept, reject or onDestroy.
                    isLooping = true
                    start()
                }
            } catch (e: Exception) {
                // alert sound is best-effort; the screen must still render
                IncomingRideStore.ringtonePlayer?.let { failed ->
                    IncomingRideStore.ringtonePlayer = null
                    try {
                        if (failed.isPlaying) {
                            failed.stop()
                        }
                    } catch (e: Exception) {
                    }
                    try {
                        failed.release()
                    } catch (e: Exception) {
                    }
                }
            }
        }

        // Used once here for the window length; onFinish and the accept and reject paths test
        // bookingMode again.
        val isDutyCheck = bookingMode == "duty_check"

        // Countdown window in seconds, taken from the intent extras.
        val windowSeconds = if (isDutyCheck) {
            (intent.getStringExtra("windowSeconds")?.trim()?.toIntOrNull()
                ?.takeIf { it in 1..120 }) ?: (DUTY_WINDOW_MS / 1000).toInt()
        } else {
            (RIDE_DURATION_MS / 1000).toInt()
        }
        // For a duty check with windowSeconds "15" this is 15000 ms; with "0", "abc" or no extra
        // it falls back to 10 s, so 10000 ms; a regular offer always gets 60000 ms.
        val windowMs = windowSeconds * 1000L

        // Compute expiry and persist the active ride immediately (before
        // countdown starts).
        val now = System.currentTimeMillis()
        // Countdown window plus a 2 s buffer.
        val expiresAt = now + windowMs + 2_000L
        // Recorded before the timer starts; for the 10 s duty default, expiresAt is now + 12000
        // ms.
        IncomingRideStore.markRideActive(this, rideId, expiresAt)

        // For duty check, the shown seconds are offset so they count on the
        // same 60 s scale as a regular offer; a window over 60 s is shown as is.
        val bufferSeconds = if (isDutyCheck) ((DUTY_DURATION_MS / 1000).toInt() - windowSeconds).coerceAtLeast(0) else 0
        // With the 10 s duty default bufferSeconds is 50, so the label starts near 60s and ends
        // near 51s; with windowSeconds 90 the buffer is coerced to 0 and the label counts from
        // about 90s; a regular offer adds nothing.
        countDownTimer = object : CountDownTimer(windowMs, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val visibleSeconds =
                    millisUntilFinished / 1000 + bufferSeconds
                tripLabel.text = "TRIP REQUEST ... ${visibleSeconds}s"
            }

            // A duty check that times out only closes: handled stays false and no answer is sent,
            // though onDestroy still clears the active entry and the sound. A regular offer that
            // times out goes through rejectBooking as if reject was pressed.
            override fun onFinish() {
                if (bookingMode == "duty_check") {
                    // A duty check just closes when its window ends.
                    finish()
                } else {
                    rejectBooking()
                }
            }
        }.start()

        btnAccept.setOnClickListener {
            acceptBooking()
        }

        btnReject.setOnClickListener {
            rejectBooking()
        }
    }

    private fun acceptBooking() {

        // Set before anything else so a second tap, or a timer finish racing the tap, returns here
        // or in rejectBooking without acting.
        if (handled) return
        handled = true

        countDownTimer?.cancel()

        // Stop ringtone
        synchronized(IncomingRideStore.lock) {
            IncomingRideStore.stopRingtone()
        }

        // Dismiss the notification tray entry
        if (rideId.isNotEmpty()) {
            val nm = getSystemService(NotificationManager::class.java)
            // The id is rideId.hashCode(), the same id IncomingBookingMessagingService posts the
            // tray notification under.
            nm?.cancel(rideId.hashCode())
        }

        // With no ride id there is nothing to record, so the screen just closes.
        if (rideId.isEmpty()) {
            finish()
            return
        }

        // Mark ride as handled so any re-delivered FCM is ignored.
        IncomingRideStore.markRideHandled(this, rideId)

        // Clear native pending trip.
        IncomingRideStore.clearPendingTrip(this)

        // duty_check: answered through DutyCheckResponder, then the app is
        // brought to the foreground.
        if (bookingMode == "duty_check") {
            DutyCheckResponder.accept(this, rideId)
            // This intent carries no action, so MainActivity.handleBookingIntent ignores it and
            // the app is only brought forward.
            val i = android.content.Intent(this, MainActivity::class.java)
                .apply {
                    flags =
                        android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                            android.content.Intent
                                .FLAG_ACTIVITY_SINGLE_TOP or
                            android.content.Intent
                                .FLAG_ACTIVITY_CLEAR_TOP
                }
            startActivity(i)
            finish()
            return
        }

        // Hand the accepted offer to MainActivity, which forwards the extras
        // to the Flutter side.
        val acceptIntent = Intent(this, MainActivity::class.java).apply {
            // MainActivity.handleBookingIntent acts only on this action and keeps only String
            // extras, so each value put below must stay a String.
            action = "INCOMING_BOOKING_ACCEPT_REQUESTED"
            // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity, which then receives this
            // intent through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("rideId", rideId)
            putExtra("bookingMode", bookingMode)
            putExtra("pickup", pickup)
            putExtra("drop", drop)
            putExtra("amount", amount)
            putExtra("carType", carType)
            putExtra("distance", distance)
            putExtra("userId", userId)
            putExtra("customerName", customerName)
            putExtra("customerPhone", customerPhone)
        }
        startActivity(acceptIntent)
        finish()
    }

    fun rejectBooking() {

        if (handled) return   // prevent double trigger
        handled = true // 🔒 lock immediately → prevents repeat

        countDownTimer?.cancel()

        // Stop ringtone
        synchronized(IncomingRideStore.lock) {
            IncomingRideStore.stopRingtone()
        }

        // Dismiss the notification tray entry
        if (rideId.isNotEmpty()) {
            val nm = getSystemService(NotificationManager::class.java)
            nm?.cancel(rideId.hashCode())
        }

        if (rideId.isEmpty()) {
            finish()
            return
        }

        // Mark as handled so any re-delivered FCM is ignored
        IncomingRideStore.markRideHandled(this, rideId)

        // Clear native pending trip
        IncomingRideStore.clearPendingTrip(this)

        // duty_check: answered through DutyCheckResponder, not Firestore.
        if (bookingMode == "duty_check") {
            // Duty checks skip the signed-in check and the Firestore write below.
            DutyCheckResponder.reject(this, rideId)
            finish()
            return
        }

        // Without a signed-in driver there is nothing to record.
        val driverUid = FirebaseAuth.getInstance().currentUser?.uid
        if (driverUid == null) {
            finish()
            return
        }

        val db = FirebaseFirestore.getInstance()

        // arrayUnion adds driverUid only if it is not already in rejectedDrivers, so a repeated
        // reject leaves the array unchanged. The activity is not finished here; the completion
        // goes to RejectRideCompleteListener, which is given db, driverUid and this activity.
        db.collection("rides")
            .document(rideId)
            .update("rejectedDrivers", FieldValue.arrayUnion(driverUid))
            .addOnCompleteListener(RejectRideCompleteListener(db, driverUid, this, 6))
    }

    override fun onDestroy() {
        countDownTimer?.cancel()

        // Remove this ride from active rides prefs
        val arr = IncomingRideStore.loadActiveRides(this)
        // remove returns a value only when rideId was stored, so the saved list is rewritten only
        // when an entry was actually dropped.
        if (arr.remove(rideId) != null) {
            IncomingRideStore.saveActiveRides(this, arr)
        }

        // Also stops the sound when the screen closes without accept or reject, such as after a
        // duty check times out.
        synchronized(IncomingRideStore.lock) {
            IncomingRideStore.stopRingtone()
        }

        super.onDestroy()
    }
}
