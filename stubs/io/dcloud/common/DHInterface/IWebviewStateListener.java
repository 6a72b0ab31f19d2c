package io.dcloud.common.DHInterface;

/**
 * Stand-in: load state of the web app (-1 web view created, 0 load started, 3 progress, 1 loaded).
 */
public interface IWebviewStateListener {
    Object onCallBack(int pType, Object pArgs);
}
