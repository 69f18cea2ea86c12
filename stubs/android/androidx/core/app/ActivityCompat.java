/*
 * Stand-in for androidx.core's ActivityCompat, which no registry here serves: the two calls the app
 * makes, handed on to the framework's own Activity methods.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * No SDK check here; androidx calls this method only from API 23 on.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
