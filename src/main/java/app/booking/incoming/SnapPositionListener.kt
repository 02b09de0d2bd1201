/*
 * Moves the overlay bubble sideways on each animation frame by writing the animated Int into
 * params.x. The window is laid out again only while this view is still DutyOverlay.bubbleView, and
 * runCatching absorbs any exception from that update.
 */
package app.booking.incoming

import android.animation.ValueAnimator
import android.view.View

class SnapPositionListener(
    private val params: android.view.WindowManager.LayoutParams,
    touchListener: BubbleTouchListener,
    private val view: View
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(it: ValueAnimator) {
        params.x =
            it.animatedValue as Int

        if (DutyOverlay.bubbleView === view) {
            runCatching {
                DutyOverlay.windowManager
                    ?.updateViewLayout(
                        view,
                        params
                    )
            }
        }
    }
}
