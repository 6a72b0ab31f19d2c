package io.dcloud.common.DHInterface;

import android.view.View;

/**
 * Stand-in: holds the root view of a web app.
 */
public interface IWebAppRootView {
    View obtainMainView();
}
