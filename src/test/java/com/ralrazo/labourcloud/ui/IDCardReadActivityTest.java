/*
 * Runs IDCardReadActivity end to end. A reader is tapped in the list built by
 * BluetoothActivityTest.open, and the Intent the list starts opens the read screen. The test then
 * polls until the result text appears. With a KT8000 reader, a card is read and shown field by
 * field under a loading dialog that closes when done. With a KT8003 reader, the screen reports
 * that the server is not connected. Destroying the screen after the card read must leave the
 * Bluetooth client in state 0.
 */
package com.ralrazo.labourcloud.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelio.sdk.bt.BtReadClient;
import com.cyrelio.sdk.bt.ReaderLink;
import com.ralrazo.labourcloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IDCardReadActivityTest {

    /**
     * Taps the first reader of the list and opens the read screen with the Intent the list starts.
     */
    public static ActivityController<IDCardReadActivity> tapReader(BluetoothActivity list) {
        // Tapping a bonded reader starts the read screen at once; reusing the started Intent opens
        // it with the same device extra.
        shadowOf((ListView) list.findViewById(R.id.listview)).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(IDCardReadActivity.class, intent).setup();
    }

    /**
     * Waits for the read to end and returns what the screen shows. It gives up after 30 s: a KT8003
     * read can take about 12 s (2 s for the device info, then up to 10 s to connect).
     */
    public static String result(IDCardReadActivity activity) {
        TextView result = activity.findViewById(R.id.result);
        // Deadline 30 s from now. The loop stops at the first non-empty text or at the deadline,
        // and returns whatever text is there then.
        long end = System.currentTimeMillis() + 30000;
        while (result.getText().length() == 0 && System.currentTimeMillis() < end) {
            // Each pass sleeps 20 ms so other threads can progress, then idles the paused main
            // looper so that messages posted to it run and can set the text.
            ReaderLink.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.getText().toString();
    }

    @Test
    public void readsAndShowsTheCardOfTheTappedReader() {
        new ReaderLink(ReaderLink.CARD);
        ActivityController<IDCardReadActivity> controller = tapReader(BluetoothActivityTest.open(true,
                ReaderLink.device("KT8000_0001", "00:11:22:33:44:55", BluetoothDevice.BOND_BONDED)));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("正在读卡...", ((TextView) loading.findViewById(R.id.tipTextView)).getText().toString());

        // One field per line in a fixed order, each behind its label.
        assertEquals("姓名：张三\n性别：男\n民族：汉\n出生：19900101\n住址：北京市东城区景山前街4号"
                + "\n公民身份号码：110101199001010011\n签发机关：北京市公安局东城分局\n有效期限：20200101-20400101",
                result(controller.get()));
        assertFalse(loading.isShowing());

        controller.pause().stop().destroy();
        // State 0 after teardown is what the test takes as the reader link being closed.
        assertEquals(0, BtReadClient.getInstance().getBtState());
    }

    @Test
    public void kt8003ReaderShowsServerNotConnected() {
        ActivityController<IDCardReadActivity> controller = tapReader(BluetoothActivityTest.open(true,
                ReaderLink.device("KT8003_0002", "00:11:22:33:44:66", BluetoothDevice.BOND_BONDED)));
        // A KT8003 reader ends with this message instead of card fields.
        assertEquals("服务器未连接", result(controller.get()));
        controller.pause().stop().destroy();
    }
}
