package com.cyrelio.sdk.serial;

import com.cyrelio.sdk.KaerReadClient;

/**
 * SERIAL 读卡器（本应用不创建）
 */
public abstract class SerialReadClient extends KaerReadClient {
}
