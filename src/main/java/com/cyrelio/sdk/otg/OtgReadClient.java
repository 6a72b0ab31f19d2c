package com.cyrelio.sdk.otg;

import com.cyrelio.sdk.KaerReadClient;

/**
 * OTG 读卡器（本应用不创建）
 */
public abstract class OtgReadClient extends KaerReadClient {
}
