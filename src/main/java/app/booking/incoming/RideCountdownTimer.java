/*
 * Counts down a ride's response window in one-second ticks. Each tick updates the card's countdown
 * text and background colour. When the timer ends, it rejects the ride unless it was accepted
 * first.
 */
package app.booking.incoming;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.jaldavik.tnta.BookingOverlayService;

public final class RideCountdownTimer extends CountDownTimer {
    public final TextView countdownText;
    public final BookingOverlayService service;
    public final RideRequest ride;

    public RideCountdownTimer(RideRequest ride, TextView countdownText, BookingOverlayService service, long millisInFuture) {
        // A tick interval of 1000 ms, so onTick runs about once per second.
        super(millisInFuture, 1000);
        this.ride = ride;
        this.countdownText = countdownText;
        this.service = service;
    }

    @Override
    public final void onFinish() {
        // BookingClickListener sets accepted and cancels this timer, so an accepted ride is never
        // rejected here.
        if (!this.ride.accepted) {
            this.service.rejectRide(this.ride);
        }
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Integer division truncates. For example, 9,800 ms left displays as 9.
        int secondsLeft = (int) (millisUntilFinished / 1000);
        if (this.countdownText != null) {
            this.countdownText.setText(secondsLeft + this.ride.elapsedSeconds + " sec");
        }
        GradientDrawable background = this.ride.background;
        if (background != null) {
            background.setColor(Color.parseColor("#2DB84B"));
        }
    }
}
