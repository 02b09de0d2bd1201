package app.booking.incoming;

import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.view.View;

/** One ride offer shown as a card in the booking overlay, with the card's live state. */
public final class RideRequest {
    public final String rideId;
    public final String bookingMode;
    public final String pickup;
    public final String drop;
    public final String amount;
    public final String carType;
    public final String distance;
    public final String userId;
    public final String customerName;
    public final String customerPhone;
    public final String bookingType;
    public final String pickupType;
    public final String scheduledAt;
    public final String rentalHours;
    public final int timeoutSeconds;
    /** Seconds added to the shown countdown so a duty check counts on the 60 s scale. */
    public final int elapsedSeconds;
    public final double pickupLat;
    public final double pickupLng;

    /** Set once the ride is rejected or dismissed. */
    public boolean handled;
    /** Set once the driver accepts the ride. */
    public boolean accepted;
    public View cardView;
    public CountDownTimer countDownTimer;
    public GradientDrawable background;

    public RideRequest(String rideId, String bookingMode, String pickup, String drop, String amount,
            String carType, String distance, String userId, String customerName, String customerPhone,
            String bookingType, String pickupType, String scheduledAt, String rentalHours,
            int timeoutSeconds, int elapsedSeconds, double pickupLat, double pickupLng) {
        this.rideId = rideId;
        this.bookingMode = bookingMode;
        this.pickup = pickup;
        this.drop = drop;
        this.amount = amount;
        this.carType = carType;
        this.distance = distance;
        this.userId = userId;
        this.customerName = customerName;
        this.customerPhone = customerPhone;
        this.bookingType = bookingType;
        this.pickupType = pickupType;
        this.scheduledAt = scheduledAt;
        this.rentalHours = rentalHours;
        this.timeoutSeconds = timeoutSeconds;
        this.elapsedSeconds = elapsedSeconds;
        this.pickupLat = pickupLat;
        this.pickupLng = pickupLng;
    }
}
