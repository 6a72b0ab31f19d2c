/*
 * Runnable that opens the server connection, then either logs in with the client's stored account
 * and password or ends the waiting read at once.
 */
package com.cyrelio.sdk;

import com.cyrelio.sdk.utils.LogUtils;

/**
 * 连接读卡服务器并登录；连接失败时立即结束等待
 */
class ConnectServerTask implements Runnable {
    private final KaerReadClient client;
    private final String host;
    private final int port;
    private final boolean useSSL;

    ConnectServerTask(KaerReadClient client, String host, int port, boolean useSSL) {
        this.client = client;
        this.host = host;
        this.port = port;
        this.useSSL = useSSL;
    }

    @Override
    public void run() {
        try {
            KaerReadClient.startConnect(client, host, port, useSSL);
        } catch (RuntimeException e) {
            LogUtils.e("connect server " + e.getMessage());
        }
        // The socket state, not the try block, picks the branch, so a connect that threw and one
        // that simply failed to open both go to cancelLatch.
        if (client.androidClient != null && client.androidClient.isOpen()) {
            KaerReadClient.login(client, client.account, client.password);
        } else {
            client.cancelLatch();
        }
    }
}
