/*
 * Application subclass that installs the crash handler at startup and keeps the application
 * context in a static field for code without its own Context.
 */
package com.ralrazo.labourcloud.app;

import android.content.Context;

import com.ralrazo.labourcloud.handler.CrashHandler;

import io.dcloud.application.DCloudApplication;

public class RalraZoApplication extends DCloudApplication {
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // 初始化崩溃处理器
            CrashHandler.getInstance().init(getApplicationContext(), this);
            // Set only after init succeeds; if init throws, mContext stays null and getContext
            // returns null.
            mContext = getApplicationContext();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Context getContext() {
        return mContext;
    }
}
