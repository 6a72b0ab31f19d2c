/*
 * Thin gate over android.util.Log: every level passes one check of a static flag and is written
 * under a fixed tag.
 */
package com.cyrelio.sdk.utils;

import android.util.Log;

/**
 * SDK 日志，enableLog 打开后输出
 */
public class LogUtils {
    private static final String TAG = "CyrelioSDK";
    /**
     * Starts false, so nothing is printed until setDebug(true).
     */
    private static boolean debug;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void d(String msg) {
        log(Log.DEBUG, msg);
    }

    public static void i(String msg) {
        log(Log.INFO, msg);
    }

    /**
     * @param maxLength 日志最多输出的字符数
     */
    public static void i(String msg, int maxLength) {
        i(cut(msg, maxLength));
    }

    public static void w(String msg) {
        log(Log.WARN, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, msg);
    }

    public static void e(String msg, int maxLength) {
        e(cut(msg, maxLength));
    }

    private static void log(int priority, String msg) {
        if (debug) {
            // Log.println takes the priority directly, so one method serves all four levels.
            Log.println(priority, TAG, msg);
        }
    }

    private static String cut(String msg, int maxLength) {
        // Example: "abcdef" with maxLength 4 logs "abcd"; shorter messages pass unchanged.
        return msg.length() > maxLength ? msg.substring(0, maxLength) : msg;
    }
}
