package io.dcloud.common.DHInterface;

import android.content.Context;

/**
 * Stand-in: shows and removes the splash while the web app loads.
 */
public interface IOnCreateSplashView {
    Object onCreateSplash(Context context);

    void onCloseSplash();
}
