/*
 * Gives a view an oval outline that fills its bounds, which is a circle when width equals height.
 */
package app.booking.incoming

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class CircleOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setOval(0, 0, view.width, view.height)
    }
}
