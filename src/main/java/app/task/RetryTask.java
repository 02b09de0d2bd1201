package app.task;

import app.booking.incoming.DutyOverlay;

/** Posted when nothing hides the duty bubble any more: shows it again. */
public final class RetryTask implements Runnable {
    public final int mode;

    public RetryTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        DutyOverlay.showBubble();
    }
}
