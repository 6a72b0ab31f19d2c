package io.dcloud.common.DHInterface;

/**
 * Stand-in for a web app run by the web-app host.
 */
public interface IApp {
    IWebAppRootView obtainWebAppRootView();

    void setIAppStatusListener(IAppStatusListener listener);

    /**
     * Told when the web app starts, pauses and stops.
     */
    interface IAppStatusListener {
        boolean onStop();

        void onStart();

        String onStoped(boolean isStop, String msg);

        void onPause(IApp pre, IApp cur);
    }
}
