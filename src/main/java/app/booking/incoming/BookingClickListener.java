package app.booking.incoming;

import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.jaldavik.tnta.BookingOverlayService;
import com.jaldavik.tnta.MainActivity;
import com.jaldavik.tnta.R;

/**
 * Click handler for a ride card's buttons: action 0 rejects the ride, any other value runs the
 * accept path.
 */
public final class BookingClickListener implements View.OnClickListener {
    public final int action;
    public final BookingOverlayService service;
    public final RideRequest ride;

    public BookingClickListener(BookingOverlayService bookingOverlayService, RideRequest rideRequest, int i) {
        this.action = i;
        this.service = bookingOverlayService;
        this.ride = rideRequest;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        RideRequest rideRequest = this.ride;
        BookingOverlayService bookingOverlayService = this.service;
        switch (i) {
            case 0:
                bookingOverlayService.rejectRide(rideRequest);
                return;
            default:
                // The accepted flag makes accept run once; repeat taps, and a timer finish after
                // this point, do nothing.
                if (!rideRequest.accepted) {
                    rideRequest.accepted = true;
                    CountDownTimer countDownTimer = rideRequest.countDownTimer;
                    if (countDownTimer != null) {
                        // Cancel the countdown first so its onFinish cannot reject a ride that is
                        // being accepted.
                        countDownTimer.cancel();
                    }
                    bookingOverlayService.stopAlert();
                    View cardForAccept = rideRequest.cardView;
                    View button = cardForAccept != null ? cardForAccept.findViewById(R.id.btnAccept) : null;
                    View cardForDecline = rideRequest.cardView;
                    View button2 = cardForDecline != null ? cardForDecline.findViewById(R.id.btnDecline) : null;
                    // Both buttons are disabled so no second accept or a decline can follow;
                    // accept stays brighter (0.7) than decline (0.4).
                    if (button != null) {
                        button.setEnabled(false);
                    }
                    if (button != null) {
                        button.setAlpha(0.7f);
                    }
                    if (button2 != null) {
                        button2.setEnabled(false);
                    }
                    if (button2 != null) {
                        button2.setAlpha(0.4f);
                    }
                    View cardForBadge = rideRequest.cardView;
                    TextView textView = cardForBadge != null ? (TextView) cardForBadge.findViewById(R.id.countdownBadge) : null;
                    if (textView != null) {
                        textView.setText("ACCEPTING…");
                    }
                    View cardForText = rideRequest.cardView;
                    TextView textView2 = cardForText != null ? (TextView) cardForText.findViewById(R.id.countdownText) : null;
                    if (textView2 != null) {
                        textView2.setText("");
                    }
                    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                    String uid = currentUser != null ? currentUser.getUid() : null;
                    // With no signed-in user there is no driver id to send, so the card is dropped
                    // without marking the ride handled or opening the app.
                    if (uid == null) {
                        bookingOverlayService.removeRide(rideRequest);
                        return;
                    }
                    // Mark the ride handled and clear the pending trip before handing off, so the
                    // same booking is not offered again.
                    IncomingRideStore.markRideHandled(bookingOverlayService, rideRequest.rideId);
                    IncomingRideStore.clearPendingTrip(bookingOverlayService);
                    Intent intent = new Intent(bookingOverlayService, MainActivity.class);
                    intent.setAction("INCOMING_BOOKING_ACCEPT_REQUESTED");
                    // 335544320 is 0x14000000, which is FLAG_ACTIVITY_NEW_TASK |
                    // FLAG_ACTIVITY_SINGLE_TOP; a new task is required because this starts from a
                    // service, not an activity.
                    intent.setFlags(335544320);
                    intent.putExtra("rideId", rideRequest.rideId);
                    intent.putExtra("bookingMode", rideRequest.bookingMode);
                    intent.putExtra("pickup", rideRequest.pickup);
                    intent.putExtra("drop", rideRequest.drop);
                    intent.putExtra("amount", rideRequest.amount);
                    intent.putExtra("carType", rideRequest.carType);
                    intent.putExtra("distance", rideRequest.distance);
                    intent.putExtra("customerName", rideRequest.customerName);
                    intent.putExtra("customerPhone", rideRequest.customerPhone);
                    intent.putExtra("userId", rideRequest.userId);
                    intent.putExtra("driverId", uid);
                    bookingOverlayService.startActivity(intent);
                    // The card is removed only after the intent is sent, so the ride data above is
                    // read while it is still intact.
                    bookingOverlayService.removeRide(rideRequest);
                    return;
                }
                return;
        }
    }
}
