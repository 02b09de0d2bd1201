package app.booking.incoming;

import com.jaldavik.tnta.BookingOverlayService;

/**
 * Runnable that resizes the booking card; every mode value, including 1, calls the same
 * resizeCard, so mode changes nothing here.
 */
public final class DelayedHideTask implements Runnable {
    public final int mode;
    public final BookingOverlayService service;

    public DelayedHideTask(BookingOverlayService bookingOverlayService, int i) {
        this.mode = i;
        this.service = bookingOverlayService;
    }

    @Override
    public final void run() {
        int i = this.mode;
        BookingOverlayService bookingOverlayService = this.service;
        switch (i) {
            default:
                bookingOverlayService.resizeCard();
                return;
            case 1:
                bookingOverlayService.resizeCard();
                return;
        }
    }
}
