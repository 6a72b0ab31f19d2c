/*
 * Adapts the java_websocket client to an Android Handler: each connect builds a new socket whose
 * open, text and close callbacks become OPEN, MESSAGE and CLOSE messages, so the handler's thread
 * sees them in order. Errors are only logged. Callers connect first and check isOpen before send.
 */
package com.cyrelio.websockets;

import android.os.Handler;

import com.cyrelio.sdk.utils.LogUtils;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * WebSocket 连接，连接、消息与断开以消息形式交给 Handler
 */
public class WebSocketClient {
    public static final int OPEN = 1;
    public static final int MESSAGE = 2;
    public static final int CLOSE = 3;

    private final URI uri;
    private final Handler handler;
    private TrustManager[] trustManagers;
    private org.java_websocket.client.WebSocketClient socket;

    /**
     * @param extraHeaders 附加请求头，未使用
     */
    public WebSocketClient(URI uri, Handler handler, List<?> extraHeaders) {
        this.uri = uri;
        this.handler = handler;
    }

    public void setTrustManagers(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    /**
     * 连接服务器，至多等待 5 秒
     */
    public void connect() {
        socket = new org.java_websocket.client.WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // Posting through the handler moves callback work off the library's network thread
                // onto the handler's looper.
                handler.obtainMessage(OPEN).sendToTarget();
            }

            @Override
            public void onMessage(String message) {
                handler.obtainMessage(MESSAGE, message).sendToTarget();
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                handler.obtainMessage(CLOSE).sendToTarget();
            }

            @Override
            public void onError(Exception e) {
                LogUtils.e("websocket error " + e.getMessage());
            }
        };
        try {
            if ("wss".equalsIgnoreCase(uri.getScheme())) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // With no trust managers set, the null array makes SSLContext use the platform's
                // default ones.
                sslContext.init(null, trustManagers, null);
                socket.setSocketFactory(sslContext.getSocketFactory());
            }
            // Waits up to 5 seconds; the boolean outcome is ignored, so isOpen is the only way to
            // learn whether the connect worked.
            socket.connectBlocking(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            LogUtils.e("websocket connect " + e.getMessage());
        }
    }

    public boolean isOpen() {
        return socket != null && socket.isOpen();
    }

    public void send(String text) {
        // Throws if connect was never called, since socket is then null.
        socket.send(text);
    }

    public void close() {
        if (socket != null) {
            socket.close();
        }
    }
}
