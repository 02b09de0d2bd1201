/*
 * Handles the two buttons of the incoming booking screen: action 0 accepts, and any other value
 * rejects through the activity's rejectBooking. Accepting checks and sets the activity's handled
 * flag, stops the countdown and the ringtone, and disables both buttons. If no user is signed in,
 * it then shows a toast and finishes. Otherwise it marks the ride handled, clears the pending trip
 * and forwards every booking field plus the driver uid to MainActivity.
 */
package app.booking.incoming

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.jaldavik.tnta.IncomingBookingActivity
import com.jaldavik.tnta.MainActivity

class IncomingBookingClickListener(
    private val activity: IncomingBookingActivity,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                // The flag turns repeated taps into no-ops, and because it is set before the timer
                // is cancelled, a timer that finishes anyway also skips its rejection.
                if (activity.handled) return
                activity.handled = true
                activity.countDownTimer?.cancel()
                // The ringtone is stopped while holding IncomingRideStore.lock, so clearing
                // ringtonePlayer happens under that monitor.
                synchronized(IncomingRideStore.lock) {
                    IncomingRideStore.stopRingtone()
                }
                activity.btnAccept.isEnabled = false
                activity.btnReject.isEnabled = false
                activity.btnAccept.text = "ACCEPTING\u2026"

                val uid = FirebaseAuth.getInstance().currentUser?.uid
                if (uid == null) {
                    Toast.makeText(activity, "Not signed in", Toast.LENGTH_SHORT).show()
                    activity.finish()
                } else {
                    if (activity.rideId.isNotEmpty()) {
                        // Cancels only a notification that was posted with the ride id's hashCode
                        // as its id.
                        activity.getSystemService(NotificationManager::class.java)
                            ?.cancel(activity.rideId.hashCode())
                    }
                    IncomingRideStore.markRideHandled(activity, activity.rideId)
                    IncomingRideStore.clearPendingTrip(activity)
                    // NEW_TASK with CLEAR_TOP brings an existing MainActivity to the front and
                    // removes any activities above it; the action string marks the request as an
                    // accept.
                    val intent = Intent(activity, MainActivity::class.java).apply {
                        action = "INCOMING_BOOKING_ACCEPT_REQUESTED"
                        flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        putExtra("rideId", activity.rideId)
                        putExtra("bookingMode", activity.bookingMode)
                        putExtra("pickup", activity.pickup)
                        putExtra("drop", activity.drop)
                        putExtra("amount", activity.amount)
                        putExtra("carType", activity.carType)
                        putExtra("distance", activity.distance)
                        putExtra("customerName", activity.customerName)
                        putExtra("customerPhone", activity.customerPhone)
                        putExtra("userId", activity.userId)
                        putExtra("driverId", uid)
                    }
                    activity.startActivity(intent)
                    activity.finish()
                }
            }

            else -> {
                activity.rejectBooking()
            }
        }
    }
}
