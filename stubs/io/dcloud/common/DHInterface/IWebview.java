package io.dcloud.common.DHInterface;

/**
 * Stand-in for a web view of the web-app host: only the app it belongs to.
 */
public interface IWebview {
    IApp obtainApp();
}
