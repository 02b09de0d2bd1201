/*
 * Copies an animator's current Float value into both scale axes of one view, so the view grows or
 * shrinks evenly.
 */
package app.booking.incoming

import android.animation.ValueAnimator
import android.view.View

class BubbleScaleListener(
    private val view: View
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(anim: ValueAnimator) {
        val s = anim.animatedValue as Float
        view.scaleX = s
        view.scaleY = s
    }
}
