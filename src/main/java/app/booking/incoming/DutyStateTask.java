/*
 * Applies a duty on or off change only when it differs from DutyOverlay.dutyOn. Turning duty off
 * drops pending retryTask runs. The bubble is then shown or hidden to match.
 */
package app.booking.incoming;

public final class DutyStateTask implements Runnable {
    public final boolean on;

    public DutyStateTask(boolean on) {
        this.on = on;
    }

    @Override
    public final void run() {
        if (DutyOverlay.dutyOn != on) {
            DutyOverlay.dutyOn = on;
            DutyOverlay.log(on ? "duty=ON" : "duty=OFF");
            if (!on) {
                DutyOverlay.handler.removeCallbacks(DutyOverlay.retryTask);
            }
            DutyOverlay.showBubble();
        }
    }
}
