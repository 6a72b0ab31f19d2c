package com.cyrelio.sdk.bt;

import android.bluetooth.BluetoothSocket;

/**
 * 蓝牙异步连接结果
 */
public interface IBtConnectListener {
    /**
     * @param socket 连接成功时的socket，连接失败为null
     */
    void connectedBt(BluetoothSocket socket);
}
