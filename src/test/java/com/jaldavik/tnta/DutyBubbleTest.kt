/*
 * Checks the duty bubble from the host's side: duty is switched on over the duty_location channel,
 * the main activity is moved between started and stopped, and touch events go straight to the
 * bubble view. The bubble is expected only while duty is on, overlay permission is granted and no
 * app activity is started; drags keep it on screen and snap it to an edge, keeping the position,
 * and a tap opens MainActivity in a new task.
 */
package com.jaldavik.tnta

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.booking.incoming.DutyOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class DutyBubbleTest {
    @Before
    fun setUp() = Host.reset()

    /** Duty on from Dart, then the driver leaves the app: the bubble shows. */
    private fun bubbleOnScreen(): View {
        ShadowSettings.setCanDrawOverlays(true)
        val (activity, dart) = launchMain()
        assertEquals(true, dart.call(DUTY, "setDutyOverlay", true).value)
        Host.idle()
        // Pausing and stopping leaves no started activity, which is when the bubble may show.
        activity.pause().stop()
        Host.idle()
        return Host.overlays().single()
    }

    @Test
    fun dutyShowsTheBubbleOnlyWhileNoAppActivityIsStarted() {
        ShadowSettings.setCanDrawOverlays(true)
        val (activity, dart) = launchMain()
        dart.call(DUTY, "setDutyOverlay", true)
        Host.idle()
        // The activity is still started from launchMain, so duty alone shows nothing.
        assertTrue(Host.overlays().isEmpty())

        activity.pause().stop()
        Host.idle()
        assertEquals(1, Host.overlays().size)

        // Starting the activity again hides the bubble.
        activity.restart()
        Host.idle()
        assertTrue(Host.overlays().isEmpty())
        activity.stop()
        Host.idle()
        assertEquals(1, Host.overlays().size)

        dart.call(DUTY, "setDutyOverlay", false)
        Host.idle()
        assertTrue(Host.overlays().isEmpty())
    }

    @Test
    fun withoutOverlayPermissionNoBubbleShows() {
        // No overlay permission is granted in this test.
        val (activity, dart) = launchMain()
        dart.call(DUTY, "setDutyOverlay", true)
        Host.idle()
        activity.pause().stop()
        Host.idle()
        assertTrue(Host.overlays().isEmpty())
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun aDragMovesTheBubbleWithinTheScreenAndSnapsItToTheNearerEdge() {
        val bubble = bubbleOnScreen()
        val params = DutyOverlay.bubbleParams!!
        val width = Host.app.resources.displayMetrics.widthPixels
        touch(bubble, MotionEvent.ACTION_DOWN, 300f, 300f)
        // A move far to the left is clamped, so x never goes below 0.
        touch(bubble, MotionEvent.ACTION_MOVE, -5000f, 400f)
        assertEquals(0, params.x)
        touch(bubble, MotionEvent.ACTION_MOVE, 300f - params.x - width / 2 + 40f, 400f)
        touch(bubble, MotionEvent.ACTION_UP, 0f, 400f)
        // The snap is expected to be done after 500 ms: right edge at screen width minus bubble
        // width, also kept in savedX.
        Host.idle(500)
        assertEquals(width - bubble.width, params.x)
        assertEquals(width - bubble.width, DutyOverlay.savedX)

        touch(bubble, MotionEvent.ACTION_DOWN, 300f, 300f)
        // Dragging back a full screen width, the release is expected to snap to the left edge, x
        // 0.
        touch(bubble, MotionEvent.ACTION_MOVE, 300f - width, 300f)
        touch(bubble, MotionEvent.ACTION_UP, 300f - width, 300f)
        Host.idle(500)
        assertEquals(0, params.x)
    }

    @Test
    fun aTapOpensTheApp() {
        val bubble = bubbleOnScreen()
        // Drains the launch of MainActivity so the next intent read is the tap's.
        Host.nextActivity()
        touch(bubble, MotionEvent.ACTION_DOWN, 10f, 10f)
        // A 1-pixel move between down and up still counts as a tap.
        touch(bubble, MotionEvent.ACTION_UP, 11f, 11f)
        val opened = Host.nextActivity()!!
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // Started from outside an activity, the intent needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(opened.flags and android.content.Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
