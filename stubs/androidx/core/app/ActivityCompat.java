/*
 * Stand-in for androidx.core's ActivityCompat (served by no registry here): a thin call to the
 * platform API.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
