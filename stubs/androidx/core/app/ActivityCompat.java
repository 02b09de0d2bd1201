// Stand-in for androidx.core's ActivityCompat (not served as a jar here): hands on to the
// framework's Context.checkSelfPermission.
package androidx.core.app;

import android.content.Context;

public final class ActivityCompat {
    private ActivityCompat() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
