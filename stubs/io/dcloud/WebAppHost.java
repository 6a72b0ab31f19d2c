package io.dcloud;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.DHInterface.IWebview;

/**
 * Stand-in for the web-app host's entry: boots the core with the app's listener and stops it.
 * It runs no HTML: the web app's root view is a plain text view naming the app.
 */
public class WebAppHost implements ICore {
    private final ICoreStatusListener listener;
    private WebApp app;

    private WebAppHost(ICoreStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Boots the core: tells the listener it is ready, then that its start has ended.
     */
    public static WebAppHost boot(Activity activity, ICoreStatusListener listener) {
        WebAppHost host = new WebAppHost(listener);
        listener.onCoreReady(host);
        listener.onCoreInitEnd(host);
        return host;
    }

    /**
     * Starts a web app on this core.
     */
    public WebApp startApp(Activity activity, String appBasePath) {
        app = new WebApp(activity, appBasePath);
        return app;
    }

    /**
     * Stops the running web app, then the core.
     */
    public void stop() {
        if (app != null) {
            app.handler.removeCallbacksAndMessages(null);
            if (app.statusListener != null) {
                app.statusListener.onStop();
            }
        }
        listener.onCoreStop();
    }

    /**
     * A web app, its web view and its root view in one.
     */
    public static class WebApp implements IApp, IWebview, IWebAppRootView {
        public final Handler handler = new Handler(Looper.getMainLooper());
        private final View mainView;
        private IAppStatusListener statusListener;

        WebApp(Activity activity, String appBasePath) {
            TextView view = new TextView(activity);
            view.setText("Web app " + appBasePath);
            mainView = view;
        }

        @Override
        public IWebAppRootView obtainWebAppRootView() {
            return this;
        }

        @Override
        public void setIAppStatusListener(IAppStatusListener listener) {
            statusListener = listener;
        }

        @Override
        public IApp obtainApp() {
            return this;
        }

        @Override
        public View obtainMainView() {
            return mainView;
        }
    }
}
