/*
 * Reports whether the Bluetooth connection is now up or down.
 */
package com.cyrelio.sdk.bt;

/**
 * 蓝牙连接状态变化
 */
public interface OnBluetoothListener {
    void connectResult(boolean connected);
}
