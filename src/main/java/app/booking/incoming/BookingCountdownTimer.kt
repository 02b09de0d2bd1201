/*
 * Ticks each second to show offsetSeconds plus the whole seconds left on tripLabel, then rejects
 * the booking when time runs out unless it is already handled.
 */
package app.booking.incoming

import android.os.CountDownTimer
import com.jaldavik.tnta.IncomingBookingActivity

class BookingCountdownTimer(
    private val activity: IncomingBookingActivity,
    private val offsetSeconds: Int,
    totalMs: Long,
) : CountDownTimer(totalMs, 1_000L) {

    override fun onTick(ms: Long) {
        // Integer division truncates, so 4,999 ms left gives 4.
        val remaining = (ms / 1_000L).toInt()
        activity.tripLabel.text = (offsetSeconds + remaining).toString()
    }

    override fun onFinish() {
        if (!activity.handled) activity.rejectBooking()
    }
}
