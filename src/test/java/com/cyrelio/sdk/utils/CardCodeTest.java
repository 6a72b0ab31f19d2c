/*
 * Checks that errorCodeDescription gives the Chinese text for known codes and falls back to a
 * template naming the number for unknown ones, negatives included. Also checks the version
 * constants that KaerReadClient reports, and that enableLog switches whether LogUtils output
 * reaches the CyrelioSDK log tag, read back through ShadowLog.
 */
package com.cyrelio.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.VersionInfo;
import com.cyrelio.sdk.bt.BtReadClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CardCodeTest {

    @Test
    public void errorTexts() {
        assertEquals("操作成功", CardCode.errorCodeDescription(CardCode.KT8000_Success));
        assertEquals("服务器未连接", CardCode.errorCodeDescription(7));
        assertEquals("接收业务终端数据的校验和错", CardCode.errorCodeDescription(16));
        assertEquals("蓝牙连接异常断开", CardCode.errorCodeDescription(0xBB));
        assertEquals("不支持的设备", CardCode.errorCodeDescription(0xA3));
        // 4 and -1 have no entry, so the number is placed in the fallback text.
        assertEquals("错误码4无法解析", CardCode.errorCodeDescription(4));
        assertEquals("错误码-1无法解析", CardCode.errorCodeDescription(-1));
    }

    @Test
    public void versionInfo() {
        VersionInfo info = KaerReadClient.getVersionInfo();
        assertEquals("5.8.4", info.getVersionName());
        assertEquals(51, info.getVersionCode());
        assertEquals("android_5.8.4_201909101428", info.getVersionDetail());
    }

    @Test
    public void enableLogTurnsTheSdkLogOnAndOff() {
        BtReadClient client = BtReadClient.getInstance();
        client.enableLog(true);
        LogUtils.i("heard");
        // Logging the second line after switching off shows the switch takes effect at once.
        client.enableLog(false);
        LogUtils.i("not heard");
        assertTrue(ShadowLog.getLogsForTag("CyrelioSDK").stream().anyMatch(log -> log.msg.equals("heard")));
        assertFalse(ShadowLog.getLogsForTag("CyrelioSDK").stream().anyMatch(log -> log.msg.equals("not heard")));
    }
}
