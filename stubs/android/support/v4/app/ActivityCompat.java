package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support-v4 class (no registry serves a version with these calls): hands on
 * to the platform's own permission calls.
 */
public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Needs API 23 here; support-v4 also serves older platforms.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
