package io.dcloud.feature.internal.sdk;

import android.app.Activity;

import io.dcloud.WebAppHost;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebviewStateListener;

/**
 * Stand-in for the web-app host's SDK calls. startWebApp loads nothing: it shows the splash,
 * reports the load states with progress values, and after it has returned reports the page as
 * loaded and closes the splash.
 */
public class SDK {
    private static final int STEP_MILLIS = 200;
    private static WebAppHost core;

    public static void initSDK(ICore core) {
        SDK.core = (WebAppHost) core;
    }

    public static void requestAllFeature() {
    }

    public static IApp startWebApp(Activity activity, String appBasePath, String args,
                                   final IWebviewStateListener listener, final IOnCreateSplashView splash) {
        final WebAppHost.WebApp app = core.startApp(activity, appBasePath);
        splash.onCreateSplash(activity);
        listener.onCallBack(-1, app);
        listener.onCallBack(0, null);
        app.handler.postDelayed(new Runnable() {
            private int progress = 0;

            @Override
            public void run() {
                progress += 50;
                listener.onCallBack(3, progress);
                if (progress < 100) {
                    app.handler.postDelayed(this, STEP_MILLIS);
                } else {
                    listener.onCallBack(1, null);
                    splash.onCloseSplash();
                }
            }
        }, STEP_MILLIS);
        return app;
    }
}
