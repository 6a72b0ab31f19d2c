/*
 * Hosts the web app in a blank FrameLayout created in code, and stops the host when the activity
 * is destroyed.
 */
package com.ralrazo.labourcloud;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.dcloud.WebAppHost;

/**
 * 启动界面：在 web app 宿主中加载 web app。
 */
public class MainActivity extends Activity {
    private WebAppHost host;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout rootView = new FrameLayout(this);
        host = WebAppHost.boot(this, new WebappModeListener(this, rootView));
        setContentView(rootView);
    }

    @Override
    protected void onDestroy() {
        // host is set in onCreate, so it is non-null here.
        host.stop();
        super.onDestroy();
    }
}
