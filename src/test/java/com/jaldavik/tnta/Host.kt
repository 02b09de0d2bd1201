/*
 * Gives every Robolectric test in this package one starting state and one way to read back what
 * the app did. The reset method puts the incoming-booking classes' static fields back to empty
 * values and signs everyone out. It also empties the lists that record callable requests and
 * messages handed to Dart, and denies overlay permission. Each test class calls it in its @Before.
 * The other helpers read effects afterwards: queued service and activity starts, Firestore fields,
 * overlay windows and visible texts.
 */
package com.jaldavik.tnta

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import app.booking.incoming.DutyOverlay
import app.booking.incoming.IncomingRideStore
import app.booking.incoming.LifecycleCallbacks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The host's part in tests: the process state a fresh app starts with, and what the OS shows. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * A fresh process: statics as the app starts them, nobody signed in, overlays not allowed. Alert
     * sounds last ten minutes, so that no looping restart happens within a test.
     */
    fun reset() {
        DutyOverlay.appContext = null
        DutyOverlay.windowManager = null
        DutyOverlay.bubbleView = null
        DutyOverlay.bubbleParams = null
        DutyOverlay.dutyOn = false
        DutyOverlay.hiddenReasons.clear()
        DutyOverlay.savedX = null
        DutyOverlay.savedY = null
        // The count of started activities is private to LifecycleCallbacks, so it is zeroed by
        // reflection on the instance DutyOverlay holds. If that field is renamed, reset fails with
        // NoSuchFieldException at run time rather than at compile time.
        LifecycleCallbacks::class.java.getDeclaredField("startedActivities").apply { isAccessible = true }
            .setInt(DutyOverlay.lifecycleCallbacks, 0)
        IncomingRideStore.ringtonePlayer = null
        TntaDutyLocationService.locationSink = null
        TntaDutyLocationService.availabilitySink = null
        TntaDutyLocationService.tracking = false
        FirebaseAuth.getInstance().currentUser = null
        FirebaseFunctions.received.clear()
        FlutterFirebaseMessagingService.handedToDart.clear()
        ShadowSettings.setCanDrawOverlays(false)
        // MediaInfo takes the duration first and the preparation delay second, so the 0 lets every
        // player finish preparing without waiting for the clock.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
    }

    fun signIn(uid: String) {
        FirebaseAuth.getInstance().currentUser = FirebaseUser(uid)
    }

    /**
     * Runs the main looper's posted tasks while moving fake time ms ahead. The default 0 runs only
     * tasks already due, which is enough to deliver callbacks posted by a click or a completed
     * write.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Splits at the first slash only: "rides/r-3" gives collection rides and document r-3. A path
     * with no slash gives the whole string to both.
     */
    fun document(path: String) = FirebaseFirestore.getInstance().collection(path.substringBefore('/'))
        .document(path.substringAfter('/'))

    /**
     * The task's result is read straight away with no waiting, so the get must already be
     * complete, and !! throws if there is no snapshot. A field the document lacks gives null.
     */
    fun field(path: String, name: String): Any? = document(path).get().result!!.get(name)

    /**
     * Keeps only windows added as TYPE_APPLICATION_OVERLAY, so ordinary activity windows are left
     * out. The cast assumes every added view carries WindowManager.LayoutParams.
     */
    fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /**
     * Each call here and in nextActivity removes the oldest queued start, so a second call gives
     * the next one, or null once none are left.
     */
    fun nextService(): Intent? = shadowOf(app).nextStartedService

    fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * The file written by Flutter's shared_preferences plugin, whose keys carry a "flutter."
     * prefix, as in RulesTest's flutter.incoming_native_active.
     */
    fun prefs() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * Collects text depth-first in child order, and a view that is not VISIBLE hides its whole
     * subtree. For example, a layout holding a visible TextView "A" and a GONE group with "B"
     * gives ["A"]. Buttons are TextViews, so their labels are included.
     */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is android.widget.TextView -> listOf(view.text.toString())
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
