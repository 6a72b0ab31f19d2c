package com.ralrazo.labourcloud.utils;

import android.app.Activity;
import android.view.View;

public class StatusBarUtil {

    /**
     * Colours the status bar and picks its icons: dark icons for a light bar, light icons
     * otherwise.
     */
    public static void setStatusBarMode(Activity activity, boolean dark, int colorRes) {
        Utils.setWindowStatusBarColor(activity, colorRes);
        View decorView = activity.getWindow().getDecorView();
        // Starts from the current flags so that other system UI flags are kept.
        int flags = decorView.getSystemUiVisibility();
        if (dark) {
            // Here dark means dark icons, which suit a light bar.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }
}
