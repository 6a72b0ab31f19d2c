/*
 * Runs connect and read on a worker thread, because readCert returns the finished result, then
 * hands that result to showResult on the UI thread; onDestroy closes the dialog and the Bluetooth
 * link.
 */
package com.ralrazo.labourcloud.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.widget.TextView;

import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.bt.BtReadClient;
import com.cyrelio.sdk.utils.CardCode;
import com.ralrazo.labourcloud.R;
import com.ralrazo.labourcloud.data.Constant;
import com.ralrazo.labourcloud.utils.UIUtils;

/**
 * Connects to the reader chosen in BluetoothActivity, reads an ID card and shows its fields.
 */
public class IDCardReadActivity extends Activity {

    private BtReadClient readClient;
    private TextView deviceText;
    private TextView resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idcard_read);
        deviceText = findViewById(R.id.device);
        resultText = findViewById(R.id.result);

        // The intent must carry a BluetoothDevice under EXTRA_DEVICE, or the next line throws.
        final BluetoothDevice device = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        deviceText.setText(device.getName() + "  " + device.getAddress());
        readClient = BtReadClient.getInstance();
        readClient.setContext(getApplicationContext());
        // 只有 KT8003 读卡器通过读卡服务器读卡
        readClient.setReadParams(Constant.ip, Constant.port, Constant.acc, Constant.pwd);
        UIUtils.showLoadingProgressDialog(this, "正在读卡...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                readClient.connectBt(device);
                final IDCardItem item = readClient.readCert();
                // Views may only be touched on the UI thread, so the result is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResult(item);
                    }
                });
            }
        }).start();
    }

    private void showResult(IDCardItem item) {
        UIUtils.cancelProgressDialog();
        // 1 means success; any other code is turned into text by CardCode, and the fields are
        // skipped because they are unset.
        if (item.retCode != 1) {
            resultText.setText(CardCode.errorCodeDescription(item.retCode));
            return;
        }
        // The validity period appears as start and end dates joined by a hyphen, each as read from
        // the card.
        resultText.setText("姓名：" + item.partyName
                + "\n性别：" + item.gender
                + "\n民族：" + item.nation
                + "\n出生：" + item.bornDay
                + "\n住址：" + item.certAddress
                + "\n公民身份号码：" + item.certNumber
                + "\n签发机关：" + item.certOrg
                + "\n有效期限：" + item.effDate + "-" + item.expDate);
    }

    @Override
    protected void onDestroy() {
        UIUtils.cancelProgressDialog();
        // Disconnects the client even if the read thread is still running.
        readClient.disconnectBt();
        super.onDestroy();
    }
}
