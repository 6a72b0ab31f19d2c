/*
 * Abstract reader type that adds only a removeCallbacks hook.
 */
package com.cyrelio.sdk.nfc;

import com.cyrelio.sdk.KaerReadClient;

/**
 * NFC 读卡器（本应用不创建）
 */
public abstract class NfcReadClient extends KaerReadClient {
    public abstract void removeCallbacks();
}
