// Stand-in for androidx.core's NotificationCompat (not served as a jar here): the builder hands
// each call on to the framework's Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCompat {
    public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;
    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;
    public static final String CATEGORY_CALL = Notification.CATEGORY_CALL;
    public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;

    private NotificationCompat() {}

    @SuppressWarnings("deprecation")
    public static final class Builder {
        private final Notification.Builder builder;

        /**
         * Notification.Builder(Context, String) exists only from API 26, so this stub needs API 26
         * or later, unlike the library's NotificationCompat.Builder, which also builds on older
         * versions.
         */
        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }
        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }
        public Builder setPriority(int priority) { builder.setPriority(priority); return this; }
        public Builder setCategory(String category) { builder.setCategory(category); return this; }
        public Builder setVisibility(int visibility) { builder.setVisibility(visibility); return this; }
        public Builder setOngoing(boolean ongoing) { builder.setOngoing(ongoing); return this; }
        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        public Builder setTimeoutAfter(long durationMs) { builder.setTimeoutAfter(durationMs); return this; }
        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        public Builder setFullScreenIntent(PendingIntent intent, boolean highPriority) {
            builder.setFullScreenIntent(intent, highPriority);
            return this;
        }

        public Notification build() { return builder.build(); }
    }
}
