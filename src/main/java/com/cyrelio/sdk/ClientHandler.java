/*
 * Turns the OPEN, MESSAGE and CLOSE codes that WebSocketClient posts into state changes and
 * server-message handling on the given client, running on whichever Looper the handler was built
 * with.
 */
package com.cyrelio.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyrelio.sdk.utils.LogUtils;
import com.cyrelio.websockets.WebSocketClient;

import java.io.IOException;

/**
 * 处理读卡服务器连接的消息：连接状态与服务器报文
 */
class ClientHandler extends Handler {
    private final KaerReadClient client;

    ClientHandler(KaerReadClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case WebSocketClient.OPEN:
                client.STATE = client.Connected;
                break;
            case WebSocketClient.MESSAGE:
                try {
                    // The cast holds because WebSocketClient posts MESSAGE with the received text
                    // in obj; an IOException is only logged, so later messages are still handled.
                    KaerReadClient.onServerMessage(client, (String) msg.obj);
                } catch (IOException e) {
                    LogUtils.e("handle server message " + e.getMessage());
                }
                break;
            case WebSocketClient.CLOSE:
                client.STATE = client.Disconnect;
                break;
            default:
                break;
        }
    }
}
