/*
 * ReadTimeoutTask with its default timeout code, under a serial-specific name.
 */
package com.cyrelio.sdk;

/**
 * 串口读卡指令超时未应答，以超时结束本次读卡
 */
class SerialTimeoutTask extends ReadTimeoutTask {
    SerialTimeoutTask(KaerReadClient client) {
        super(client);
    }
}
