/*
 * Calls resizeCard on the given BookingOverlayService. Every mode value takes the same call, mode
 * 1 as well as all others.
 */
package app.booking.incoming;

import com.jaldavik.tnta.BookingOverlayService;

public final class ResizeCardTask implements Runnable {
    public final int mode;
    public final BookingOverlayService service;

    public ResizeCardTask(BookingOverlayService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default:
                this.service.resizeCard();
                return;
            case 1:
                this.service.resizeCard();
                return;
        }
    }
}
