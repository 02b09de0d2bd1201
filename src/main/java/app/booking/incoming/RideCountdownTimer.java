package app.booking.incoming;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.jaldavik.tnta.BookingOverlayService;

/**
 * Per-ride countdown ticking once a second; if it runs out before the ride is accepted, the ride
 * is rejected.
 */
public final class RideCountdownTimer extends CountDownTimer {
    public final TextView countdownText;
    public final BookingOverlayService service;
    public final RideRequest ride;

    public RideCountdownTimer(RideRequest rideRequest, TextView textView, BookingOverlayService bookingOverlayService, long millisInFuture) {
        super(millisInFuture, 1000);
        this.ride = rideRequest;
        this.countdownText = textView;
        this.service = bookingOverlayService;
    }

    @Override
    public final void onFinish() {
        // Skips rejection when accept already ran, in case a finish is still delivered after
        // cancel.
        if (!this.ride.accepted) {
            BookingOverlayService bookingOverlayService = this.service;
            RideRequest rideRequest = this.ride;
            bookingOverlayService.rejectRide(rideRequest);
        }
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Integer division floors, so 4,999 ms left shows as 4.
        int i = (int) (millisUntilFinished / 1000);
        RideRequest rideRequest = this.ride;
        TextView textView = this.countdownText;
        if (textView != null) {
            textView.setText(i + rideRequest.elapsedSeconds + " sec");
        }
        GradientDrawable gradientDrawable = rideRequest.background;
        if (gradientDrawable != null) {
            gradientDrawable.setColor(Color.parseColor("#2DB84B"));
        }
    }
}
