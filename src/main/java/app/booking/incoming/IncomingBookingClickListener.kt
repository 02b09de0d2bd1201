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

    /**
     * Action 0 accepts the booking; any other value rejects it.
     */
    override fun onClick(v: View?) {
        val a = activity
        when (action) {
            0 -> {
                // The handled flag stops a double tap, or the timer, from processing the same
                // booking twice.
                if (a.handled) return
                a.handled = true
                a.countDownTimer?.cancel()
                // Stopped under the store lock so another thread cannot start or release the same
                // player at the same time.
                synchronized(IncomingRideStore.lock) {
                    IncomingRideStore.stopRingtone()
                }
                a.btnAccept.isEnabled = false
                a.btnReject.isEnabled = false
                a.btnAccept.text = "ACCEPTING\u2026"

                val uid = FirebaseAuth.getInstance().currentUser?.uid
                if (uid == null) {
                    Toast.makeText(a, "Not signed in", Toast.LENGTH_SHORT).show()
                    a.finish()
                } else {
                    // The notification is cancelled by the ride id's hash, so it must have been
                    // posted with that same id.
                    if (a.rideId.isNotEmpty()) {
                        a.getSystemService(NotificationManager::class.java)
                            ?.cancel(a.rideId.hashCode())
                    }
                    // Recorded before handing off so the same ride is not offered again.
                    IncomingRideStore.markRideHandled(a, a.rideId)
                    IncomingRideStore.clearPendingTrip(a)
                    val intent = Intent(a, MainActivity::class.java).apply {
                        action = "INCOMING_BOOKING_ACCEPT_REQUESTED"
                        flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        putExtra("rideId", a.rideId)
                        putExtra("bookingMode", a.bookingMode)
                        putExtra("pickup", a.pickup)
                        putExtra("drop", a.drop)
                        putExtra("amount", a.amount)
                        putExtra("carType", a.carType)
                        putExtra("distance", a.distance)
                        putExtra("customerName", a.customerName)
                        putExtra("customerPhone", a.customerPhone)
                        putExtra("userId", a.userId)
                        // The signed-in user id is sent as the driver id with the accept request.
                        putExtra("driverId", uid)
                    }
                    a.startActivity(intent)
                    a.finish()
                }
            }

            else -> {
                a.rejectBooking()
            }
        }
    }
}
