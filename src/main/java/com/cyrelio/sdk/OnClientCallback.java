/*
 * Callback for network reads: a start time, then progress updates.
 */
package com.cyrelio.sdk;

/**
 * 联网读卡进度回调
 */
public interface OnClientCallback {
    void preExcute(long startTime);

    void updateProgress(int progress);
}
