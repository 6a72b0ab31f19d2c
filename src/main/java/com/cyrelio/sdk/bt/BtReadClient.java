/*
 * Runs a single shared client for a Bluetooth ID-card reader: it pairs with the device, opens an
 * RFCOMM socket and hands it to a BtReadThread that sends frames and receives replies. Most
 * requests follow one pattern: reset a result field to a sentinel, send a frame through
 * doInBackground, wait in launchLatch, then read the field, which the reply handlers
 * handleDataWithCA and handleDataWithUnicom fill in. ID cards are read over the network, offline,
 * through the Unicom frame format, or through the native KTIDCard library for signed data.
 * Commands need connectBt to succeed first, and network reads need connectServer or setReadParams
 * for the server details.
 */
package com.cyrelio.sdk.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.cyrelio.sdk.DeviceInfo;
import com.cyrelio.sdk.HealthCardItem;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.nativepackage.KTIDCard;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.CommonUtil;
import com.cyrelio.sdk.utils.FileUtils;
import com.cyrelio.sdk.utils.HttpURLConnectionUtil;
import com.cyrelio.sdk.utils.LogUtils;
import com.cyrelio.sdk.utils.SHA1Security;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙读卡器操作类
 **/
public class BtReadClient extends KaerReadClient implements IBtConnectListener {

    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    /**
     * Singleton created lazily by getInstance; the constructor is private, so this is the only way
     * to get an instance.
     */
    private static BtReadClient instance;
    private HealthCardItem healthCard;

    BluetoothDevice device;
    /**
     * 是否要中断读卡
     */
    boolean aborted;
    /**
     * Chosen from the Bluetooth device name in connectBt or readCertWithSignature; readCert and
     * readCertWithBlocking use it to pick the read path.
     */
    private DeviceType.Device deviceType;
    private boolean secure;

    /**
     * Socket from the last successful connect; checkConAvailable reports it missing as a broken
     * link even when btState says connected.
     */
    BluetoothSocket socket;
    /**
     * 蓝牙连接状态 0 是初始化 2 连接
     */
    static int btState = BluetoothAdapter.STATE_DISCONNECTED;
    /**
     * samNo, chipNumber, s1, h1 and c1 hold the latest replies: a one-byte array is an error
     * status code, and anything longer is payload data.
     */
    private byte[] samNo;
    private byte[] chipNumber;
    private byte[] s1;
    private byte[] h1;
    private byte[] c1;
    /**
     * 每次获取信号强度的时间点标记
     */
    private long lastTime;
    /**
     * Reused on each checkSignalIntensity call and holds the elapsed send time in milliseconds.
     */
    private StringBuilder signalLog;
    BtReadThread readThread;
    /**
     * 读卡线程处理转发指令的步骤
     */
    int step;
    /**
     * 是否正在接收数据
     */
    boolean receiving;
    int signalIntensity;
    /**
     * pinResult, closeResult and sleepResult are set to -1 before a request, so -1 after the wait
     * means no reply was handled.
     */
    private int pinResult;
    /**
     * Default server port; connectServer and setReadParams replace it, and it is reused when
     * readCertWithNet reconnects.
     */
    private int port = 6888;
    OnBluetoothListener bluetoothListener;
    private String serverHost;
    private int closeResult;
    private int sleepResult;

    private BtReadClient() {
        btState = BluetoothAdapter.STATE_DISCONNECTED;
    }

    /**
     * 处理联通协议返回的读卡数据
     * @param header 数据头
     * @param body 数据体
     * @param len 数据长度
     */
    final void handleDataWithUnicom(byte[] header, byte[] body, int len) {
        // The header and body are joined because the checksum is checked over the whole frame; a
        // failed check ends parsing with a checksum error.
        byte[] frame = new byte[header.length + body.length];
        System.arraycopy(header, 0, frame, 0, header.length);
        System.arraycopy(body, 0, frame, header.length, body.length);
        boolean checksumOk = BtUnicomProto.is_checksum_ok(frame);
        LogUtils.i("handleDataWithUnicom is_checksum_ok " + checksumOk);
        if (!checksumOk) {
            retIDCard = new IDCardItem(CardCode.KT8000_CheckSumError);
            return;
        }
        // Bytes 1..2 of the body equal to {10, 4} mark a reply to the ID read sent by
        // readCertWithUnicom; length above 13 keeps body[13] in range. For a 20-byte body with
        // body[3] == 0 and body[13] == 0x90, the 9 bytes from index 11 become the card data.
        if (body.length > 13 && Arrays.equals(Arrays.copyOfRange(body, 1, 3), new byte[]{10, 4})) {
            if (body[3] == 0) {
                if (body[13] == -112) {
                    retIDCard = new IDCardItem(Arrays.copyOfRange(body, 11, body.length));
                } else {
                    retIDCard = new IDCardItem(body[13]);
                }
            } else {
                retIDCard = new IDCardItem(CardCode.KT8000_ReadCardFailed);
            }
        } else if (body.length > 13) {
            // Any other frame long enough is reported through its status byte at index 13; shorter
            // frames count as a failed read.
            retIDCard = new IDCardItem(body[13]);
        } else {
            retIDCard = new IDCardItem(CardCode.KT8000_ReadCardFailed);
        }
    }

    /**
     * 获得蓝牙读卡器对象
     * @return BtReadClient
     */
    public static BtReadClient getInstance() {
        if (instance == null) {
            instance = new BtReadClient();
        }
        return instance;
    }

    public int connectServer(Context context, String host, int port, String account, String password, boolean isWss) {
        this.serverHost = host;
        this.port = port;
        this.account = account;
        this.password = password;
        this.secure = isWss;
        // The singleton field is passed to the base init, so this relies on getInstance having
        // created it. The fields are stored first so readCertWithNet and readCertWithSignature can
        // reconnect later with the same values.
        return super.init(instance, context, host, port, account, password, isWss);
    }

    public int connectServer(Context context, String wss, String account, String password) {
        if (TextUtils.isEmpty(wss)) {
            return CardCode.KT8000_ParamError;
        }
        // The host, port and scheme come from the URI; the scheme "wss" in any letter case turns
        // on the secure connection. java.net.URI returns -1 as the port when the string has none,
        // and that value is passed on.
        URI uri = URI.create(wss);
        return connectServer(context, uri.getHost(), uri.getPort(), account, password, uri.getScheme().equalsIgnoreCase("wss"));
    }

    /**
     * 设置读卡服务器参数
     * @param host
     * @param port
     * @param account
     * @param password
     * @param isWss     ssl(wss)
     */
    public void setReadParams(String host, int port, String account, String password, boolean isWss) {
        // Only stores the server details and does not connect; the network read paths use them
        // when checkReadClientStatus reports a server connection error.
        this.serverHost = host;
        this.port = port;
        this.account = account;
        this.password = password;
        this.secure = isWss;
    }

    /**
     * 设置读卡服务器参数
     * @param host
     * @param port
     * @param account
     * @param password
     */
    public void setReadParams(String host, int port, String account, String password) {
        // With no explicit flag, port 7443 or 443 turns on the secure connection, and every other
        // port leaves it off.
        boolean wss = port == 7443 || port == 443;
        setReadParams(host, port, account, password, wss);
    }

    /**
     * 检查蓝牙连接是否可用
     * @return 0 可用，否则错误码
     */
    @Override
    protected int checkConAvailable() {
        // Returns 0 only when btState is connected and a socket exists; callers send nothing
        // unless this returns 0.
        if (btState != BluetoothAdapter.STATE_CONNECTED) {
            return CardCode.KT8000_BTH_Unconnceted;
        } else {
            if (socket == null) {
                return CardCode.KT8000_BTH_Broken;
            }
            return 0;
        }
    }

    /**
     * 发送数据到蓝牙读卡器
     * @param sendData
     */
    @Override
    protected synchronized void doInBackground(byte[] sendData) {
        // Synchronized, so frames from different callers are handed to the read thread one at a
        // time; it needs readThread to have been started by a connect.
        forgetRelease();
        readThread.sendData(sendData);
    }

    /**
     * 蓝牙连接
     * @param device 蓝牙设备
     * @return 连接成功，连接失败
     */
    public boolean connectBt(BluetoothDevice device) {
        if (device == null) {
            LogUtils.w("BluetoothDevice is null");
            return false;
        }
        // The reader type comes from the device name before pairing, so it is set even when the
        // connect later fails.
        deviceType = DeviceType.getDeviceType(device.getName());
        // createBond is called by reflection, and the state is checked again right away, so a
        // bond that is still pending counts as failure.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            try {
                LogUtils.i("设备未绑定", 100);
                Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                createBondMethod.invoke(device);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e("createBond " + e.getMessage());
                return false;
            }
        }
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            return false;
        }
        // A link to a different reader is dropped first, so btState returns to disconnected and
        // the new device connects below. A second call for the same device is treated as already
        // connected.
        if (btState == BluetoothAdapter.STATE_CONNECTED && this.device != null) {
            if (!this.device.getAddress().equals(device.getAddress())) {
                disconnectBt();
            }
        }
        if (btState == BluetoothAdapter.STATE_DISCONNECTED) {
            this.device = device;
            // Build.VERSION.SDK is the API level as a string; level 10 and below use a secure
            // RFCOMM socket, higher levels an insecure one, both with the same fixed service UUID.
            int osVersion = Integer.valueOf(Build.VERSION.SDK);
            try {
                if (osVersion <= 10) {
                    LogUtils.i("osVersion<=10  " + osVersion);
                    socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
                } else {
                    LogUtils.i("osVersion>10 " + osVersion);
                    socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
                }
                socket.connect();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.i("exception " + e.getMessage(), 100);
                // On failure the socket is closed and cleared, so a failed attempt leaves no
                // half-open socket and btState stays disconnected.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }
                socket = null;
                LogUtils.e("bt socket 连接失败!", 100);
                return false;
            }
            // The state is set to connected before the read thread starts, because the thread and
            // checkConAvailable depend on btState being connected.
            btState = BluetoothAdapter.STATE_CONNECTED;
            // Any earlier read thread is closed before a new one takes the socket, so only one
            // thread reads from the link.
            if (readThread != null) {
                readThread.closeSocket();
                readThread = null;
            }
            readThread = new BtReadThread(this, socket);
            readThread.start();
            try {
                // The 200 ms pause comes after the thread starts and before any command is sent,
                // including the getDeviceInfo request below.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Device info is only fetched when none is cached; disconnectBt clears it, so each new
            // connection reads it again.
            if (mDeviceInfo == null) {
                getDeviceInfo();
            }
            if (bluetoothListener != null) {
                bluetoothListener.connectResult(true);
            }
            return true;
        } else {
            LogUtils.i("蓝牙已连接，不需要再次操作");
            return true;
        }
    }

    /**
     * 打开蓝牙通道 来读写数据
     * @param mac 蓝牙MAC地址
     * @return 连接成功，连接失败
     */
    public boolean connectBt(String mac) {
        if (TextUtils.isEmpty(mac)) {
            LogUtils.w("mac is null");
            return false;
        }
        // Needs a present and enabled adapter; the MAC string is turned into a device object and
        // the device overload does the rest.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            LogUtils.i("adapter ＝ null ");
            return false;
        }
        return connectBt(adapter.getRemoteDevice(mac));
    }

    /**
     * 蓝牙连接结果回调
     * @param socket 连接成功时的socket，连接失败为null
     */
    @Override
    public void connectedBt(BluetoothSocket socket) {
        // Callback from a connect made elsewhere: a null socket marks the link as down, and a
        // socket replaces the current link and read thread just as connectBt does.
        if (socket == null) {
            btState = BluetoothAdapter.STATE_DISCONNECTED;
            if (bluetoothListener != null) {
                bluetoothListener.connectResult(false);
            }
        } else {
            btState = BluetoothAdapter.STATE_CONNECTED;
            this.socket = socket;
            if (readThread != null) {
                readThread.closeSocket();
                readThread = null;
            }
            readThread = new BtReadThread(this, socket);
            readThread.start();
            if (bluetoothListener != null) {
                bluetoothListener.connectResult(true);
            }
        }
    }

    /**
     * 关闭蓝牙连接
     * @return 关闭成功，关闭失败
     */
    public boolean disconnectBt() {
        LogUtils.i("BtReadClient disconnectBt");
        // The cached device info is dropped even when nothing is connected, so the next connect
        // fetches it again.
        mDeviceInfo = null;
        // Returns false when not connected or when no read thread exists. Otherwise the state is
        // set and the listener told before the socket is closed.
        if (btState == BluetoothAdapter.STATE_CONNECTED && readThread != null) {
            btState = BluetoothAdapter.STATE_DISCONNECTED;
            if (bluetoothListener != null) {
                bluetoothListener.connectResult(false);
            }
            readThread.closeSocket();
            readThread = null;
            device = null;
            return true;
        }
        return false;
    }

    /**
     * 读取隧道芯片卡号
     * @return 0 成功，否则错误码
     */
    private int readChipNumber() {
        if (checkConAvailable() == 0) {
            // Cleared before sending so that a null value after the wait means no reply, which is
            // reported as a timeout.
            chipNumber = null;
            doInBackground(getCommandA(cmd_read_chipnumber));
            launchLatch(3);
        }
        if (chipNumber == null) {
            return CardCode.KT8000_Timeout;
        }
        // A one-byte value is the non-0x90 status stored by handleDataWithCA and is returned as
        // the error code; a longer value means the chip number was read and gives 0.
        if (chipNumber.length == 1) {
            return chipNumber[0];
        } else {
            return 0;
        }
    }

    /**
     * 获取蓝牙连接状态
     * @return 蓝牙连接状态 0 是初始化 2 连接
     */
    public int getBtState() {
        return btState;
    }

    /**
     * 读取SAM卡内部终端号
     * @return SAM卡内部终端号
     */
    public byte[] getSAMNo() {
        // Returns null when not connected or when no reply came in time, the status byte as a
        // one-byte array on a device error, or the terminal number on success.
        if (checkConAvailable() == 0) {
            samNo = null;
            doInBackground(getCommandA(cmd_read_samno));
            launchLatch(5);
        }
        return samNo;
    }

    /**
     * 读取S1数据
     * @return 读取S1数据
     */
    public byte[] getS1() {
        // The S1 request is only sent after a connection check and a successful chip number read,
        // so one call can make two round trips.
        if (checkConAvailable() == 0 && readChipNumber() == 0) {
            s1 = null;
            doInBackground(getCommandA(cmd_read_s1));
            launchLatch(3);
        }
        return s1;
    }

    /**
     * 获取H1数据
     * @return H1数据
     */
    public byte[] getH1() {
        if (checkConAvailable() == 0) {
            h1 = null;
            doInBackground(getCommandA(cmd_read_h1));
            launchLatch(3);
        }
        return h1;
    }

    /**
     * 获取C1数据
     * @return C1数据
     */
    public byte[] getC1() {
        if (checkConAvailable() == 0) {
            c1 = null;
            doInBackground(getCommandA(cmd_read_c1));
            launchLatch(3);
        }
        return c1;
    }

    /**
     * 读取健康卡号
     * @return 健康卡数据
     */
    public HealthCardItem getHealthCardNo() {
        if (checkConAvailable() == 0) {
            // Preset to a HealthCardItem built from 2, which is what callers get when no reply
            // replaces it.
            healthCard = new HealthCardItem(2);
            doInBackground(getCommandA(cmd_read_health_no));
            launchLatch(5);
        }
        return healthCard;
    }

    public int closeDevice() {
        if (checkConAvailable() == 0) {
            closeResult = -1;
            // handleDataWithCA compares cmd_close_ble with a two-byte header, so it is two bytes
            // long; this frame adds a third byte set to 2.
            byte[] close = new byte[3];
            System.arraycopy(cmd_close_ble, 0, close, 0, cmd_close_ble.length);
            close[close.length - 1] = 2;
            doInBackground(getCommandA(close));
            launchLatch(5);
        }
        return closeResult;
    }

    public int checkLCDStatus() {
        // Sent as a raw frame without getCommandA and without waiting, so the return value only
        // says whether it was sent: 0 when sent, -1 when not connected.
        byte[] close = new byte[]{-91, -91, 0, 95, 0, 1, 1, 45};
        if (socket == null || btState != BluetoothAdapter.STATE_CONNECTED) {
            return -1;
        }
        doInBackground(close);
        return 0;
    }

    public int sleepDevice() {
        if (checkConAvailable() == 0) {
            sleepResult = -1;
            doInBackground(getCommandA(cmd_device_sleep));
            launchLatch(5);
        }
        return sleepResult;
    }

    public int changePin(String newPin) {
        // The new PIN must be exactly four decimal digits; isNumeric alone also matches an empty
        // string, so the length check is needed.
        if (TextUtils.isEmpty(newPin) || newPin.length() != 4 || !isNumeric(newPin)) {
            return CardCode.KT8000_ParamError;
        }
        byte[] changepw = newPin.getBytes();
        pinResult = -1;
        int result = checkConAvailable();
        if (result == 0) {
            // The frame is the two command bytes followed by the PIN's digit bytes, for example
            // "1234" gives the command bytes then 49, 50, 51, 52.
            byte[] pinNum = new byte[changepw.length + 2];
            System.arraycopy(cmd_change_pin, 0, pinNum, 0, 2);
            System.arraycopy(changepw, 0, pinNum, 2, changepw.length);
            doInBackground(getCommandA(pinNum));
            launchLatch(5);
            // The -1 preset left unchanged means no reply came, reported as a timeout; any status
            // other than 0x90 is returned unchanged as the error code.
            if (pinResult == -1) {
                return CardCode.KT8000_Timeout;
            }

            // 0x90 作为有符号字节为 -112
            if (pinResult == -112) {
                return 0;
            } else {
                return pinResult;
            }
        }
        return result;
    }

    public boolean isNumeric(String str) {
        // The pattern "[0-9]*" also matches the empty string, and matches() requires the whole
        // string to be digits.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);

        return isNum.matches();
    }

    /**
     * 读二代证
     * @return 读二代证结果
     */
    public IDCardItem readCert() {
        return readCertWithBlocking();
    }

    /**
     * 阻塞读二代证卡
     * @return 读二代证结果
     */
    public IDCardItem readCertWithBlocking() {
        // KT8003 readers always read over the network; other readers choose offline or Unicom
        // reading by firmware version.
        if (deviceType == DeviceType.Device.KT8003) {
            LogUtils.i("readCard KT8003");
            return readCertWithNet();
        } else {
            if (mDeviceInfo == null) {
                getDeviceInfo();
            }
            // The text after the first "V" is split on dots into major*100+minor: "V1.50" gives
            // 150 and reads offline with readCert(0), "V1.48" gives 148 and uses Unicom with
            // readCert(1). A version with no dot or no "V" also uses Unicom.
            if (mDeviceInfo.softVersion.contains("V")) {
                String versionStr = mDeviceInfo.softVersion.substring(mDeviceInfo.softVersion.indexOf("V") + 1);
                if (versionStr.contains(".")) {
                    int version = 0;
                    String[] versionarr = versionStr.split("\\.");
                    if (versionarr.length > 1) {
                        version = Integer.parseInt(versionarr[0]) * 100 + Integer.parseInt(versionarr[1]);
                    }
                    LogUtils.i("readCert KT8000 " + version);
                    //版本号大于1.48
                    if (version > 148) {
                        return readCert(0);
                    }
                    return readCert(1);
                }
            }
            return readCert(1);
        }
    }

    /**
     * 读二代证合一验证数据
     * @return 读卡结果数据
     */
    public IDCardItem readCertWithSign(String json) {
        String appId = null, baseUrl = null, key = "";
        try {
            // The request JSON must give appId, baseUrl and restPath; a parse failure leaves them
            // empty, which ends in a parameter error just as missing keys do.
            JSONObject jb = new JSONObject(json);
            appId = CommonUtil.GetJsonStringValue(jb, "appId");
            baseUrl = CommonUtil.GetJsonStringValue(jb, "baseUrl");
            key = CommonUtil.GetJsonStringValue(jb, "restPath");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(key)) {
            return new IDCardItem(CardCode.KT8000_ParamError);
        }

        // The key URL is baseUrl followed directly by restPath, so any separator must already be
        // part of one of them.
        String url = baseUrl + key;
        Map<String, String> params = new HashMap<>();
        params.put("appId", appId);
        params.put("secretKey", appId);
        String result = HttpURLConnectionUtil.post(url, params);
        if (TextUtils.isEmpty(result)) {
            return new IDCardItem(CardCode.KT8000_VerifyInfoFailed);
        }

        // The key is cleared before parsing so that an empty or unreadable response, or one
        // without secretKey, ends in a verify failure rather than a read.
        key = "";
        try {
            JSONObject jsonObject = new JSONObject(result);
            key = CommonUtil.GetJsonStringValue(jsonObject, "secretKey");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(key)) {
            return new IDCardItem(CardCode.KT8000_VerifyInfoFailed);
        } else {
            LogUtils.i("secretKey received");
        }

        IDCardItem item = readCert();
        // Only a retCode of 1 gets a signature: SHA-1 over gender code, birth date, certificate
        // number and validity date joined with the secret key.
        if (item.retCode == 1) {
            String sha1Source = item.genderCode + item.bornDay + item.certNumber + item.effDate + key;
            item.sha1Sign = SHA1Security.encode(sha1Source);
        }
        return item;
    }

    /**
     * 二代证合一绑定数据
     * @return
     */
    public IDCardItem readCertWithSignature(BluetoothDevice device) {
        if (device == null) {
            LogUtils.w("BluetoothDevice is null");
            return new IDCardItem(CardCode.KT8000_ParamError);
        }
        retIDCard = null;
        deviceType = DeviceType.getDeviceType(device.getName());
        if (deviceType == DeviceType.Device.KT8003) {
            return readCertWithNet();
        } else if (deviceType == DeviceType.Device.KT8000) {
            // KT8000 reading through the native library needs the Bluetooth link dropped first;
            // the native reader opens its own connection to the address.
            disconnectBt();
            int ret = KTIDCard.openIDCard(2, device.getAddress(), "");
            if (ret != 0) {
                return new IDCardItem(ret);
            }
            byte[] deviceInfo = new byte[64];
            KTIDCard.getIDCardVersion(deviceInfo);
            // The version text ends at the first zero byte; if all 64 bytes are non-zero, no
            // device info is parsed.
            for (int i = 0; i < deviceInfo.length; i++) {
                if (deviceInfo[i] == 0) {
                    mDeviceInfo = new DeviceInfo((byte) 0x01);
                    deviceInfo = Arrays.copyOf(deviceInfo, i);
                    parseDeviceInfo(deviceInfo);
                    break;
                }
            }
            this.device = device;
            // The server session must be valid before reading because sessionToken is handed to
            // the native reader; each early return closes the native reader first.
            int ret2 = checkReadClientStatus();
            if (ret2 == CardCode.KT8000_ConnectServerError) {
                ret2 = connectServer(context, serverHost, port, account, password, secure);
            }
            if (ret2 != 0) {
                KTIDCard.closeIDCard();
                return new IDCardItem(ret2);
            }
            if (TextUtils.isEmpty(sessionToken)) {
                KTIDCard.closeIDCard();
                return new IDCardItem(CardCode.KT8000_NeedLogin);
            }
            KTIDCard.setRandomKey(sessionToken);
            byte[] idInfo = new byte[256];
            byte[] headImg = new byte[1024];
            byte[] signData = new byte[16];
            ret = KTIDCard.getIdCardInfo(idInfo, headImg, signData);
            KTIDCard.closeIDCard();
            if (ret != 0) {
                return new IDCardItem(ret);
            }

            // The native results are rebuilt into the frame form IDCardItem takes: a 9-byte header
            // with 0x90 at index 2, 256 bytes of ID text, 1024 bytes of photo and one trailing
            // zero, 1290 bytes in total.
            byte[] headerData = new byte[]{0, 0, -112, 1, 0, 4, 0, 0, 0};
            int len = headerData.length + idInfo.length + headImg.length + 1;
            byte[] temData = new byte[len];
            System.arraycopy(headerData, 0, temData, 0, headerData.length);
            System.arraycopy(idInfo, 0, temData, headerData.length, idInfo.length);
            System.arraycopy(headImg, 0, temData, headerData.length + idInfo.length, headImg.length);
            retIDCard = new IDCardItem(temData);
            String sigB64 = Base64.encodeToString(signData, Base64.DEFAULT);
            String idData64 = Base64.encodeToString(idInfo, Base64.DEFAULT);
            // The Base64 signature and ID text go with the result to notifyResult; device is
            // cleared afterwards because this path did not keep a Bluetooth connection.
            notifyResult(retIDCard, sigB64, idData64);
            this.device = null;
            return retIDCard;
        } else {
            return new IDCardItem(CardCode.KT8000_DeviceNotSupport);
        }
    }

    /**
     * 二代证合一绑定数据
     * @return
     */
    public IDCardItem readCertWithSignature(String mac) {
        if (TextUtils.isEmpty(mac)) {
            LogUtils.e("mac is null");
            return new IDCardItem(CardCode.KT8000_ParamError);
        }
        // Needs a present and enabled adapter; otherwise it returns a parameter error before any
        // device is looked up.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            LogUtils.e("adapter ＝ null ");
            return new IDCardItem(CardCode.KT8000_ParamError);
        }
        return readCertWithSignature(adapter.getRemoteDevice(mac));
    }

    /**
     * 读二代证
     * @param readType 0不联网读卡，1联通协议读卡
     * @return 读卡结果
     */
    public IDCardItem readCert(int readType) {
        // deviceType overrides readType: KT8003 always reads over the network, KT8000 uses
        // readType, and any other or unknown type is not supported.
        if (deviceType == DeviceType.Device.KT8003) {
            LogUtils.i("readCard KT8003");
            return readCertWithNet();
        } else if (deviceType == DeviceType.Device.KT8000) {
            LogUtils.i("readCard KT8000");
            if (readType == 0) {
                return readCertWithoutNet();
            } else {
                return readCertWithUnicom();
            }
        } else {
            retIDCard = new IDCardItem(CardCode.KT8000_DeviceNotSupport);
            return retIDCard;
        }
    }

    /**
     * 联网读取身份证
     * @return 读卡结果
     */
    public IDCardItem readCertWithNet() {
        lastIDCard = null;
        retIDCard = null;
        // A server connection error gets one reconnect with the stored settings; any other
        // non-zero code skips the read and is returned as the result.
        int ret = checkReadClientStatus();
        if (ret == CardCode.KT8000_ConnectServerError) {
            ret = connectServer(context, serverHost, port, account, password, secure);
        }
        if (ret == 0) {
            ret = checkConAvailable();
            if (ret == 0) {
                if (mDeviceInfo == null) {
                    getDeviceInfo();
                }
                aborted = false;
                readBegin();
                // Preset to a timeout so the result stays a timeout unless a reply replaces it
                // during the wait.
                retIDCard = new IDCardItem(CardCode.KT8000_Timeout);
                launchLatch(15);
                // After a timeout the read thread's state is reset if the link is still up, and a
                // read flagged as aborted is reported with code 188 instead.
                if (retIDCard.retCode == CardCode.KT8000_Timeout) {
                    if (btState == BluetoothAdapter.STATE_CONNECTED) {
                        readThread.resetState();
                    }
                    if (aborted) {
                        retIDCard = new IDCardItem(188);
                    }
                }
            }
        }
        // A null result here means a server or Bluetooth check failed, so that code becomes the
        // result; notifyResult is called on every path.
        if (retIDCard == null) {
            retIDCard = new IDCardItem(ret);
        }
        notifyResult(retIDCard);
        return retIDCard;
    }

    public IDCardItem readCertWithUnicom() {
        retIDCard = null;
        int ret = checkConAvailable();
        if (ret != 0) {
            if (retIDCard == null) {
                retIDCard = new IDCardItem(ret);
            }
            return retIDCard;
        }
        // ret is set to a timeout so that, if no reply sets retIDCard during the wait, the call
        // reports a timeout; handleDataWithUnicom sets it when a reply is parsed.
        ret = CardCode.KT8000_Timeout;
        byte[] sendData = BtUnicomProto.FormatDownLinkData((byte) 0xa, (byte) 0x4, null);
        // headerSize 0xb switches the read thread to Unicom frame parsing for this single request,
        // and it is restored to 7 afterwards.
        readThread.headerSize = 0xb;
        doInBackground(sendData);
        launchLatch(5);
        readThread.headerSize = 7;
        if (retIDCard == null) {
            retIDCard = new IDCardItem(ret);
        }
        return retIDCard;
    }

    /**
     * 不联网读取身份证
     * @return 读卡结果
     */
    public IDCardItem readCertWithoutNet() {
        lastIDCard = null;
        retIDCard = null;
        int ret = checkConAvailable();
        if (ret != 0) {
            retIDCard = new IDCardItem(ret);
        } else {
            // readFlag stays true for the whole offline read, so checkSignalIntensity returns 102
            // instead of sending; it is cleared at the end on every path.
            readFlag = true;
            ret = searchIDCardWithoutNet();
            LogUtils.i("searchIDCardWithoutNet " + ret);
            // Only a timeout on the first search is retried, once; other search errors go straight
            // to the result, and select and read run only after a search returns 0.
            if (ret == CardCode.KT8000_Timeout) {
                LogUtils.w("searchIDCardWithoutNet Timeout ");
                FileUtils.writeFile("searchIDCardWithoutNet first Timeout " + ret + ", 描述:" + CardCode.errorCodeDescription(ret));
                ret = searchIDCardWithoutNet();
                if (ret != 0) {
                    LogUtils.e("searchIDCardWithoutNet " + ret);
                    FileUtils.writeFile("searchIDCardWithoutNet second ret " + ret + ", 描述:" + CardCode.errorCodeDescription(ret));
                }
            }
            if (ret == 0) {
                ret = selectIDCardWithoutNet();
                LogUtils.i("selectIDCardWithoutNet " + ret);
                if (ret == 0) {
                    ret = readIDCardWithoutNet();
                } else {
                    LogUtils.w("selectIDCardWithoutNet " + ret);
                    FileUtils.writeFile("selectIDCardWithoutNet ret " + ret + ", 描述:" + CardCode.errorCodeDescription(ret));
                }
            }
        }
        // When nothing set retIDCard during the steps, the code of the last step that ran becomes
        // the result.
        if (retIDCard == null) {
            retIDCard = new IDCardItem(ret);
        }
        readFlag = false;
        return retIDCard;
    }

    public void setBluetoothListener(OnBluetoothListener listener) {
        this.bluetoothListener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected int getReaderType() {
        return 32;
    }

    @Override
    protected String getReaderMac() {
        // The address has its colons removed, for example AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF;
        // with no device it is an empty string.
        if (device != null) {
            return device.getAddress().replaceAll(":", "");
        } else {
            return "";
        }
    }

    @Override
    protected String getReaderName() {
        if (device != null) {
            return device.getName();
        } else {
            return "";
        }
    }

    @Override
    protected String getReaderVersion() {
        if (mDeviceInfo != null) {
            return mDeviceInfo.data;
        } else {
            return "";
        }
    }

    @Override
    protected String getSoftVersion() {
        return "android_5.8.4_201909101428";
    }

    @Override
    public boolean handleDataWithCA(byte[] data, int len) {
        // The base class handles the frame first and its result is only logged; this method
        // returns true whatever the frame holds.
        boolean ret = super.handleDataWithCA(data, len);
        LogUtils.i("handleDataWithCA match " + ret);
        // Replies are matched by their first two bytes against the command codes, byte 2 is the
        // status, and payload runs from index 3 to one byte before len.
        byte[] headerData = Arrays.copyOf(data, 2);
        if (Arrays.equals(cmd_change_pin, headerData)) {
            pinResult = data[2];
        } else if (Arrays.equals(cmd_read_samno, headerData)) {
            // A non-0x90 status is stored as a one-byte array holding the error code; callers such
            // as readChipNumber tell errors from data by length 1.
            if (data[2] != -112) {
                samNo = new byte[]{data[2]};
                return true;
            }
            // With a 0x90 status the payload is len-4 bytes from index 3; for len 12 that copies
            // data[3] to data[10], leaving out the last byte.
            samNo = new byte[len - 4];
            System.arraycopy(data, 3, samNo, 0, samNo.length);
        } else if (Arrays.equals(cmd_read_chipnumber, headerData)) {
            if (data[2] != -112) {
                chipNumber = new byte[]{data[2]};
                return true;
            }
            chipNumber = new byte[len - 4];
            System.arraycopy(data, 3, chipNumber, 0, chipNumber.length);
        } else if (Arrays.equals(cmd_read_s1, headerData)) {
            if (data[2] != -112) {
                s1 = new byte[]{data[2]};
                return true;
            }
            s1 = new byte[len - 4];
            System.arraycopy(data, 3, s1, 0, s1.length);
        } else if (Arrays.equals(cmd_read_h1, headerData)) {
            if (data[2] != -112) {
                h1 = new byte[]{data[2]};
                return true;
            }
            h1 = new byte[len - 4];
            System.arraycopy(data, 3, h1, 0, h1.length);
        } else if (Arrays.equals(cmd_read_c1, headerData)) {
            if (data[2] != -112) {
                c1 = new byte[]{data[2]};
                return true;
            }
            c1 = new byte[len - 4];
            System.arraycopy(data, 3, c1, 0, c1.length);
        } else if (Arrays.equals(cmd_close_ble, headerData)) {
            // Close and sleep replies store the status byte as is, replacing the -1 preset that
            // closeDevice and sleepDevice wait on.
            closeResult = data[2];
            return true;
        } else if (Arrays.equals(cmd_device_sleep, headerData)) {
            sleepResult = data[2];
            return true;
        } else if (Arrays.equals(cmd_read_health_no, headerData)) {
            // An error status builds a HealthCardItem from the code; otherwise the len-4 payload
            // bytes are wrapped, replacing the preset set in getHealthCardNo.
            if (data[2] != -112) {
                healthCard = new HealthCardItem(data[2]);
                return true;
            }
            byte[] health = new byte[len - 4];
            System.arraycopy(data, 3, health, 0, health.length);
            healthCard = new HealthCardItem(health);
            return true;
        }
        return true;
    }

    // 获取信号强度
    public int checkSignalIntensity() {
        // Returns 102 while an offline read is running and 101 when the link is not up; otherwise
        // signalIntensity is preset to 100 and returned after the wait, whether or not a reply
        // changed it.
        if (readFlag) {
            return 102;
        }

        if (signalLog == null) {
            signalLog = new StringBuilder();
        } else {
            signalLog.setLength(0);
        }
        signalIntensity = 100;
        byte[] sendData = new byte[]{-91, -91, 127, 16, 0, 14, 50, 48, 49, 53, 49, 48, 50, 55, 48, 57, 52, 56, 48, 48, 102};
        if (socket != null && btState == BluetoothAdapter.STATE_CONNECTED) {
            // The time doInBackground took is recorded in signalLog in milliseconds, and lastTime
            // moves to the end of the send.
            lastTime = System.currentTimeMillis();
            doInBackground(sendData);
            long now = System.currentTimeMillis();
            signalLog.append(now - lastTime + "毫秒,");
            lastTime = now;
            launchLatch();
        } else {
            return 101;
        }
        return signalIntensity;
    }
}
