/*
 * Health card result: one constructor records an error code, the other marks success and keeps the
 * trimmed card text.
 */
package com.cyrelio.sdk;

/**
 * 健康卡读卡结果
 */
public class HealthCardItem {
    /**
     * 读卡结果：1 成功，否则为错误码
     */
    public int retCode;
    public String cardNo;

    public HealthCardItem(int retCode) {
        this.retCode = retCode;
    }

    public HealthCardItem(byte[] data) {
        this.retCode = 1;
        this.cardNo = new String(data).trim();
    }
}
