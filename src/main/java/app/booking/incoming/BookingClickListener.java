/*
 * Handles taps on a ride card's buttons in the booking overlay. An action of 0 declines the ride
 * through the service, and any other value accepts it. Accepting locks the card at once: it stops
 * the countdown and the alert, disables both buttons and shows an accepting badge. If a Firebase
 * user is signed in, it records the ride as handled, clears the pending trip and opens
 * MainActivity with the ride details. The card is removed from the overlay in either case.
 */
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

public final class BookingClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 means decline, and every other value means accept.
     */
    public final int action;
    public final BookingOverlayService service;
    public final RideRequest ride;

    public BookingClickListener(BookingOverlayService service, RideRequest ride, int action) {
        this.action = action;
        this.service = service;
        this.ride = ride;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                service.rejectRide(ride);
                return;
            default:
                // Setting accepted first makes repeat taps fall through to the final return.
                // RideCountdownTimer.onFinish also checks this flag, so an expiring timer cannot
                // reject a ride that is already being accepted.
                if (!ride.accepted) {
                    ride.accepted = true;
                    // Cancelling stops further ticks, so the countdown text cleared below is not
                    // written again.
                    CountDownTimer countDownTimer = ride.countDownTimer;
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    service.stopAlert();
                    View cardForAccept = ride.cardView;
                    // Each lookup is guarded because the ride may have no card view. A missing
                    // button or text view is simply skipped.
                    View acceptButton = cardForAccept != null ? cardForAccept.findViewById(R.id.btnAccept) : null;
                    View cardForDecline = ride.cardView;
                    View declineButton = cardForDecline != null ? cardForDecline.findViewById(R.id.btnDecline) : null;
                    if (acceptButton != null) {
                        acceptButton.setEnabled(false);
                    }
                    if (acceptButton != null) {
                        acceptButton.setAlpha(0.7f);
                    }
                    if (declineButton != null) {
                        declineButton.setEnabled(false);
                    }
                    if (declineButton != null) {
                        declineButton.setAlpha(0.4f);
                    }
                    View cardForBadge = ride.cardView;
                    TextView badge = cardForBadge != null ? cardForBadge.findViewById(R.id.countdownBadge) : null;
                    if (badge != null) {
                        badge.setText("ACCEPTING…");
                    }
                    View cardForText = ride.cardView;
                    TextView countdownText = cardForText != null ? cardForText.findViewById(R.id.countdownText) : null;
                    if (countdownText != null) {
                        countdownText.setText("");
                    }
                    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                    String uid = currentUser != null ? currentUser.getUid() : null;
                    // With no signed-in user the card is only removed. The ride is not marked
                    // handled and no activity is launched.
                    if (uid == null) {
                        service.removeRide(ride);
                        return;
                    }
                    // The handled mark and the pending-trip clear happen before MainActivity is
                    // started.
                    IncomingRideStore.markRideHandled(service, ride.rideId);
                    IncomingRideStore.clearPendingTrip(service);
                    Intent intent = new Intent(service, MainActivity.class);
                    intent.setAction("INCOMING_BOOKING_ACCEPT_REQUESTED");
                    // A new task is required because this starts from a service, not an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("rideId", ride.rideId);
                    intent.putExtra("bookingMode", ride.bookingMode);
                    intent.putExtra("pickup", ride.pickup);
                    intent.putExtra("drop", ride.drop);
                    intent.putExtra("amount", ride.amount);
                    intent.putExtra("carType", ride.carType);
                    intent.putExtra("distance", ride.distance);
                    intent.putExtra("customerName", ride.customerName);
                    intent.putExtra("customerPhone", ride.customerPhone);
                    intent.putExtra("userId", ride.userId);
                    // The driver id is the current Firebase uid, not a field of the ride.
                    intent.putExtra("driverId", uid);
                    service.startActivity(intent);
                    // The card is removed after startActivity, so the ride data is already copied
                    // into the intent extras.
                    service.removeRide(ride);
                    return;
                }
                // The ride was already accepted, so a second tap does nothing.
                return;
        }
    }
}
