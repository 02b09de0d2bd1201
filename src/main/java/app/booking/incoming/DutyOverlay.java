/*
 * Keeps a single floating bubble over other apps while duty is on, and shows it again at its last
 * saved position. Global state lives in static fields: init captures the application context, the
 * window manager and the lifecycle callbacks, and it must run before showBubble can do anything.
 * showBubble is the single entry point for both showing and hiding. It shows the bubble only when
 * dutyOn is true and hiddenReasons is empty, and otherwise calls hideBubble. bubbleView is
 * non-null only while a bubble is attached, which makes repeated show and hide calls harmless.
 * Failures to build, add or remove the view are logged, and the bubble stays hidden.
 */
package app.booking.incoming;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jaldavik.tnta.R;

import errors.ErrorLogger;
import result.FailureResult;
import result.ResultHelper;
import result.SuccessResult;
import app.task.RetryTask;
import util.ClampUtils;

import java.util.HashSet;

/** Floating duty bubble drawn over other apps. */
public abstract class DutyOverlay {

    /** Application context captured by init. */
    public static Application appContext;

    /**
     * The bubble currently attached to the window manager, or null when none is shown.
     */
    public static View bubbleView;

    /**
     * Layout params of the attached bubble. They are set and cleared together with bubbleView.
     */
    public static WindowManager.LayoutParams bubbleParams;

    /**
     * Obtained once in init. When it is null, showBubble returns without showing anything.
     */
    public static WindowManager windowManager;

    /** True while duty is on. */
    public static volatile boolean dutyOn;

    /** While not empty, the bubble stays hidden. */
    public static final HashSet hiddenReasons = new HashSet<>();

    /** Saved bubble position, used when the bubble is shown again. */
    public static Integer savedX;

    public static Integer savedY;

    /**
     * A running bubble animation, if any. hideBubble cancels it before removing the view.
     */
    public static ValueAnimator animator;

    /**
     * A main-thread handler. DutyStateTask removes retryTask from it when duty turns off.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Pending runs of this task are cancelled through the handler when duty is switched off.
     */
    public static final RetryTask retryTask = new RetryTask(1);

    /**
     * Registered once with the application in init.
     */
    public static final LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks();

    public static FrameLayout buildBubbleView(Application context) {
        int bubbleSize = dpToPx(context, 58.0f); // bubble size 58dp
        int margin = dpToPx(context, 6.0f); // bubble padding 6dp
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeResource(context.getResources(), R.drawable.tnta_bubble_driver, opts);
        int shortSide = Math.min(opts.outWidth, opts.outHeight);
        int sample = 1;
        // Doubles the sample size while the next halving still leaves the short side at least
        // twice the bubble size. For example, a 1024 px short side with a 174 px bubble gives
        // sample 2, because 512 ≥ 348 but 256 < 348.
        while ((shortSide / (sample * 2)) >= bubbleSize * 2) {
            sample *= 2;
        }
        // The first decode only read the bounds. This second pass decodes pixels at the chosen
        // sample size.
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        image.setImageBitmap(
                android.graphics.BitmapFactory.decodeResource(context.getResources(), R.drawable.tnta_bubble_driver, opts)
        );
        image.setScaleX(1.10f);
        image.setScaleY(1.10f);
        image.setContentDescription("Rideway");

        FrameLayout ring = new FrameLayout(context);
        ring.setOutlineProvider(new CircleOutlineProvider());
        ring.setClipToOutline(true);
        ring.setElevation(dpToPx(context, 5.0f));
        ring.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Outer container does not clip, leaving room for the shadow.
        FrameLayout root = new FrameLayout(context);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        FrameLayout.LayoutParams rootLP = new FrameLayout.LayoutParams(bubbleSize, bubbleSize);
        rootLP.setMargins(margin, margin, margin, margin);
        root.addView(ring, rootLP);

        root.setOnTouchListener(new BubbleTouchListener(context));
        return root;
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel. For example, 58 dp at density 2.75 gives 159.5 + 0.5, which
        // truncates to 160.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Cancels any running animation and removes the bubble from the window. */
    public static void hideBubble() {
        ValueAnimator anim = animator;
        if (anim != null) anim.cancel();
        animator = null;
        View v = bubbleView;
        if (v == null) return;
        // Both fields are cleared before removal is attempted, so a failed removeView still leaves
        // the overlay treated as hidden, and a later show builds a fresh view.
        bubbleView = null;
        bubbleParams = null;
        Object removeOutcome;
        try {
            WindowManager wm = windowManager;
            if (wm != null) wm.removeViewImmediate(v);
            removeOutcome = SuccessResult.INSTANCE;
        } catch (Throwable t) {
            removeOutcome = ErrorLogger.capture(t);
        }
        Throwable removeErr = ResultHelper.exceptionOrNull(removeOutcome);
        if (removeErr != null) log("removeView failed: " + removeErr.getClass().getSimpleName());
        log("hidden");
    }

    public static void init(Context context) {
        // Only the first successful call takes effect, so the lifecycle callbacks are never
        // registered twice.
        if (appContext != null) return;
        Context app = context.getApplicationContext();
        Application application = (app instanceof Application) ? (Application) app : null;
        // If the application context is not an Application, nothing is stored, and later show
        // calls do nothing.
        if (application == null) return;
        appContext = application;
        Object service = application.getSystemService(Context.WINDOW_SERVICE);
        windowManager = (service instanceof WindowManager) ? (WindowManager) service : null;
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public static void log(String msg) {
        Context context = appContext;
        // Messages sent before init are dropped. After init they are written only in debuggable
        // builds.
        if (context == null) return;
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debuggable) {
            Log.d("DutyOverlayBubble", msg);
        }
    }

    /** Shows the bubble while duty is on and nothing hides it; otherwise hides it. */
    public static void showBubble() {
        boolean gatesOpen = dutyOn && hiddenReasons.isEmpty();
        // Checking the gates first lets this method also act as the hide path whenever duty is off
        // or any hide reason is present.
        if (!gatesOpen) { hideBubble(); return; }
        // Already shown, so nothing changes. The position is not updated here.
        if (bubbleView != null) return;
        Application context = appContext;
        WindowManager wm = windowManager;
        if (context == null || wm == null) return;
        // Without the overlay permission, addView for an overlay window type would fail, so the
        // method returns early instead.
        if (!Settings.canDrawOverlays(context)) { log("not shown — Display over other apps not granted"); return; }
        Object built;
        try {
            built = buildBubbleView(context);
        } catch (Throwable t) {
            built = ErrorLogger.capture(t);
        }
        Throwable buildErr = ResultHelper.exceptionOrNull(built);
        if (buildErr != null) log("build failed: " + buildErr.getClass().getSimpleName());
        // A captured build failure yields no view, and the method returns without touching the
        // window manager.
        View view = (built instanceof FailureResult) ? null : (View) built;
        if (view == null) return;
        int windowSize = dpToPx(context, 70.0f); // window size: 58dp bubble plus 6dp margin on each side
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                windowSize,
                windowSize,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                android.graphics.PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        // Default position: right edge, a third of the way down the screen.
        lp.x = ClampUtils.clamp(
                savedX != null ? savedX.intValue() : dm.widthPixels - windowSize,
                Math.max(0, dm.widthPixels - windowSize));
        lp.y = ClampUtils.clamp(
                savedY != null ? savedY.intValue() : dm.heightPixels / 3,
                Math.max(0, dm.heightPixels - windowSize));
        try {
            wm.addView(view, lp);
            // State is recorded only after addView succeeds. A failed add leaves bubbleView null,
            // so a later call can try again.
            bubbleView = view;
            bubbleParams = lp;
            log("shown");
        } catch (Throwable t) {
            log("addView failed: " + t.getClass().getSimpleName());
        }
    }
}
