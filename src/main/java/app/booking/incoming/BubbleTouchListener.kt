/*
 * Moves the floating duty bubble in its overlay window. A press records where it started, and
 * movement past the system touch slop drags the window while keeping it on screen. On release the
 * bubble snaps to the nearer side edge, or the app opens if there was no drag. The window position
 * and the running snap animator are shared through DutyOverlay's fields. Window updates happen
 * only while the touched view is DutyOverlay.bubbleView, and when bubbleParams is null the
 * listener returns false so the event is not consumed.
 */
package app.booking.incoming

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.jaldavik.tnta.MainActivity
import kotlin.math.abs

class BubbleTouchListener(
    private val context: Context
) : View.OnTouchListener {

    /**
     * Minimum finger travel in pixels, scaled for the display, before a press counts as a drag.
     */
    private val touchSlop =
        ViewConfiguration.get(
            context
        ).scaledTouchSlop

    /**
     * Raw screen coordinates at ACTION_DOWN; drag offsets are measured from these rather than from
     * the view, which itself moves.
     */
    private var downRawX =
        0f

    private var downRawY =
        0f

    /**
     * Window position at ACTION_DOWN, to which each drag offset is added.
     */
    private var startX =
        0

    private var startY =
        0

    /**
     * Becomes true once the slop is exceeded and is reset on every ACTION_DOWN; on release it
     * decides between snapping and treating the gesture as a tap.
     */
    private var dragging =
        false

    /**
     * Picks the edge by the bubble's centre. On a 1080 px wide screen, a 200 px bubble at x=300
     * has centre 400, which is below 540, so it goes to 0. At x=500 its centre is 600, so it goes
     * to 880.
     */
    private fun snapToEdge(
        view: View,
        params: android.view.WindowManager.LayoutParams
    ) {

        val metrics =
            context.resources.displayMetrics

        val width =
            metrics.widthPixels

        val center =
            params.x + view.width / 2

        val targetX =
            if (center < width / 2) 0
            else width - view.width

        // Y is saved right away because only x animates; savedX below is saved as the target
        // before the animation finishes.
        DutyOverlay.savedY = params.y

        // Animate the bubble horizontally to the nearest screen edge
        val animator =
            ValueAnimator.ofInt(
                params.x,
                targetX.coerceAtLeast(0)
            )

        animator.duration = 180

        animator.addUpdateListener(
            SnapPositionListener(
                params = params,
                touchListener = this@BubbleTouchListener,
                view = view
            )
        )

        animator.start()

        // Kept so the next ACTION_DOWN can cancel the snap and take over the position.
        DutyOverlay.animator = animator

        DutyOverlay.savedX =
            targetX.coerceAtLeast(0)
    }

    override fun onTouch(
        v: View,
        event: MotionEvent
    ): Boolean {

        val params =
            DutyOverlay.bubbleParams
                ?: return false

        when (
            event.actionMasked
        ) {

            MotionEvent.ACTION_DOWN -> {

                // Stops any running snap so it cannot overwrite the x that this drag is about to
                // set.
                DutyOverlay.animator?.cancel()

                downRawX =
                    event.rawX

                downRawY =
                    event.rawY

                startX =
                    params.x

                startY =
                    params.y

                dragging = false
            }

            MotionEvent.ACTION_MOVE -> {

                val dx =
                    event.rawX - downRawX

                val dy =
                    event.rawY - downRawY

                if (
                    !dragging &&
                    (
                            abs(dx) > touchSlop ||
                                    abs(dy) > touchSlop
                            )
                ) {
                    dragging = true
                }

                // Moves that stay within the slop are consumed without moving the window.
                if (!dragging) return true

                val metrics =
                    context.resources.displayMetrics

                // The clamp keeps the whole bubble on screen, and coerceAtLeast(0) stops the range
                // from inverting when the view is larger than the display.
                params.x =
                    (
                            startX + dx.toInt()
                            ).coerceIn(
                            0,
                            (
                                    metrics.widthPixels
                                            - v.width
                                    ).coerceAtLeast(0)
                        )

                params.y =
                    (
                            startY + dy.toInt()
                            ).coerceIn(
                            0,
                            (
                                    metrics.heightPixels
                                            - v.height
                                    ).coerceAtLeast(0)
                        )

                // Skips the window update if this view is no longer the registered bubble;
                // runCatching absorbs any exception thrown by updateViewLayout.
                if (DutyOverlay.bubbleView === v) {

                    runCatching {
                        DutyOverlay.windowManager
                            ?.updateViewLayout(
                                v,
                                params
                            )
                    }
                }
            }

            MotionEvent.ACTION_UP -> {

                if (dragging) {

                    snapToEdge(
                        v,
                        params
                    )

                } else {

                    val ctx =
                        v.context

                    // Prefers the package's launcher intent and falls back to an explicit
                    // MainActivity intent.
                    val launchIntent =
                        ctx.packageManager
                            .getLaunchIntentForPackage(
                                ctx.packageName
                            )
                            ?: Intent(
                                ctx,
                                MainActivity::class.java
                            )

                    // NEW_TASK is required when an activity is started from a non-activity
                    // context; SINGLE_TOP and RESET_TASK_IF_NEEDED bring the existing task forward
                    // instead of stacking a copy.
                    launchIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    )

                    runCatching {

                        ctx.startActivity(
                            launchIntent
                        )

                        DutyOverlay.log(
                            "tap — opening Velora"
                        )

                    }.onFailure {

                        DutyOverlay.log(
                            "open failed: " +
                                    it.javaClass.simpleName
                        )
                    }
                }
            }

            // A cancelled gesture snaps only if it was a drag; a cancelled tap opens nothing.
            MotionEvent.ACTION_CANCEL -> {

                if (dragging) {

                    snapToEdge(
                        v,
                        params
                    )
                }
            }

            else -> return false
        }

        // The handled actions consume the event, so the rest of the gesture keeps arriving here.
        return true
    }
}
