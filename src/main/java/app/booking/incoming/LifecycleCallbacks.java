/*
 * Keeps a count of started activities: each start adds the app_visible reason to DutyOverlay's
 * hidden reasons and hides the bubble, and when the count drops back to zero the reason is removed
 * and DutyOverlay.retryTask is posted on DutyOverlay.handler to bring the bubble back; the other
 * callbacks do nothing.
 */
package app.booking.incoming;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Hides the duty bubble while an activity of the app is started, and brings it back once none
 * is.
 */
public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final String APP_VISIBLE = "app_visible";

    private int startedActivities;

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        DutyOverlay.hiddenReasons.add(APP_VISIBLE);
        DutyOverlay.hideBubble();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Never goes below zero, even for a stop with no matching start.
        if (startedActivities > 0) startedActivities--;
        // remove returns true only if the reason was there, so the retry is posted once per hide.
        if (startedActivities == 0 && DutyOverlay.hiddenReasons.remove(APP_VISIBLE)) {
            DutyOverlay.handler.post(DutyOverlay.retryTask);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
