/*
 * Same ending as ReadTimeoutTask, but with the KT8000_BindRemoteSAMVError code.
 */
package com.cyrelio.sdk;

import com.cyrelio.sdk.utils.CardCode;

/**
 * 请求绑定 samv 后服务器超时未应答，以绑定失败结束本次读卡
 */
class RetryConnectTask extends ReadTimeoutTask {
    RetryConnectTask(KaerReadClient client) {
        super(client, CardCode.KT8000_BindRemoteSAMVError);
    }
}
