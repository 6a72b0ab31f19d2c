package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support-v4 class (no registry serves a version with this call): hands on to
 * the platform's own permission check.
 */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23, unlike support-v4, which checks on any level.
        return context.checkSelfPermission(permission);
    }
}
