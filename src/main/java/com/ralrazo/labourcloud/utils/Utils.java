/*
 * Colours the status bar from a colour resource resolved against the activity's theme, first
 * adding the flag without which setStatusBarColor has no effect.
 */
package com.ralrazo.labourcloud.utils;

import android.app.Activity;
import android.view.WindowManager;

public class Utils {

    /**
     * Colours the status bar of the activity's window.
     */
    public static void setWindowStatusBarColor(Activity activity, int colorRes) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes, activity.getTheme()));
    }
}
