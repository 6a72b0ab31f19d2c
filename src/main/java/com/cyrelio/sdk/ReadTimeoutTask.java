/*
 * Runnable that ends the current read with a fixed error code and no card data; subclasses only
 * choose the code, and the one-argument constructor uses the timeout code.
 */
package com.cyrelio.sdk;

import com.cyrelio.sdk.utils.CardCode;

/**
 * 读卡指令超时未应答时，以错误码结束本次读卡（默认为超时 2）
 */
class ReadTimeoutTask implements Runnable {
    private final KaerReadClient client;
    private final int code;

    ReadTimeoutTask(KaerReadClient client) {
        this(client, CardCode.KT8000_Timeout);
    }

    ReadTimeoutTask(KaerReadClient client, int code) {
        this.client = client;
        this.code = code;
    }

    @Override
    public void run() {
        client.readResult(code, null);
    }
}
