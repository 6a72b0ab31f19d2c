/*
 * Runs ID-card reads for several reader transports by relaying reader traffic through a WebSocket
 * server, and also runs local reader commands that need no server. init starts the "read_card"
 * handler thread, starts a connect thread and blocks on the latch until RESP_LOGIN arrives in
 * handleServerMessage. A networked read goes in this order: search or select the card, request a
 * SAMV server, bind a samvID, then exchange forwarded frames (handleResponse, handleDataWithCB,
 * sendMsg) until readResult or returnData stores retIDCard and releases the latch. Local commands
 * frame a request with getCommandA, hand it to the subclass through doInBackground, wait in
 * launchLatch, and read the field that handleDataWithCA filled. readFlag works as the shared busy
 * flag, and stage and step track where a read has got to.
 */
package com.cyrelio.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.cyrelio.sdk.nfc.NfcReadClient;
import com.cyrelio.sdk.otg.OtgReadClient;
import com.cyrelio.sdk.serial.SerialReadClient;
import com.cyrelio.sdk.bt.BtReadClient;
import com.cyrelio.sdk.utils.AESSecurity;
import com.cyrelio.sdk.utils.Base64;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.CommonUtil;
import com.cyrelio.sdk.utils.FileUtils;
import com.cyrelio.sdk.utils.ImageBase64;
import com.cyrelio.sdk.utils.LogUtils;
import com.cyrelio.websockets.WebSocketClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the transport (doInBackground), the reader identity used in login and result
 * messages, and the availability gate checkConAvailable. The instanceof checks against readClient
 * choose timeouts, framing and caching for each transport type.
 */
public abstract class KaerReadClient {
    /**
     * The concrete client whose type decides per-transport behaviour. It is set by init or
     * setInstance, and NFC, Bluetooth, OTG and serial are told apart by instanceof checks.
     */
    private KaerReadClient readClient;
    protected WebSocketClient androidClient;
    protected Context context = null;
    protected String account;
    protected String password;
    /**
     * Becomes true when handleResponse starts forwarding a server command to the reader, and is
     * cleared when a burst of exchanges ends. While it is true, handleResponse starts nothing new,
     * and readResult defers a retry by setting retError instead of restarting.
     */
    protected boolean flag;
    /**
     * A retry that was asked for while a command was still running. handleDataWithCB (when a burst
     * ends) or a PREREAD message restarts reading once flag is false.
     */
    protected boolean retError;
    private String deviceToken;
    private String deviceMac;
    protected String sessionToken;
    /**
     * Id returned by BINDSAMV, with 0 meaning nothing is bound. notifyResult copies it and zeroes
     * the field before sending, so a second result for the same read sends nothing.
     */
    protected long samvID;
    protected int seed;
    /**
     * Index of the forwarded exchange in progress: 1 is search, 2 is select, 3 opens the data
     * phase, and the final stage is nCmdArr.length + 7, which is 44. handleDataWithCB moves it
     * forward by one for each reader answer.
     */
    private int stage;
    /**
     * Collects the Base64 of the reader answers for the current batch, keyed by stage number,
     * until handleDataWithCB sends the batch as a PREREAD at stages 4, 6 (non-NFC only), 16, 30
     * and 44.
     */
    private JSONObject pendingJson;
    /**
     * The batch flushed at stage 4. On a retry, readCardData replays it and skips cmd_open.
     * beginRead clears it, so it lives only for one read.
     */
    private JSONObject cachedReadJson;
    /**
     * Hex text of the first 16 bytes of the stage-4 answer. It keys the per-card cache and is
     * attached to the result sent to the server.
     */
    private String currentDn;
    /**
     * Holds group_one and group_two (the stage-16 and stage-30 batches) for a card not yet cached.
     * sendReadResult merges it into cacheData after a successful read.
     */
    protected JSONObject currentCacheData;
    /**
     * Used by sendRaw only when serverPort is 6891; on every other port, messages go out as plain
     * text.
     */
    String aesKey = "AES_KEY_16_BYTES";
    protected final byte[] cmd_correct = new byte[]{};
    /**
     * Bytes received in the current attempt, reset by startReading. It is turned into a percentage
     * with a fixed divisor: 2115 in accumulateLength and 2200 in handleDataWithCB.
     */
    private int receivedLength;
    protected int type;
    /**
     * NFC-only map from currentDn to cached batches. connectWebSocket loads it from the
     * "idcardLog" file in the app cache directory, and sendReadResult writes it back after each
     * successful read.
     */
    protected JSONObject cacheData;
    protected boolean needFingerPrint = true;
    /**
     * Marks that the stage-30 batch was sent, or that a cached card was replayed, so the stage-7
     * replay happens at most once for each read.
     */
    private boolean cacheLoaded;
    /**
     * Failed attempts in the current read. readResult allows 3 retries (2 for Bluetooth), and
     * startReading treats 0 as a first attempt that must search or select the card.
     */
    private int retryCount;
    /**
     * Set through setReadTypeFlag. When true, startReading searches before selecting, and
     * startCardSelect posts no select timeout.
     */
    private boolean fastReadFlag;
    public final byte[] A = new byte[]{};
    // 卡数据转发指令头
    public final byte[] B = new byte[]{};

    public final byte[] C = new byte[]{};

    public final byte[] D = new byte[]{};
    protected final byte[] DM = new byte[]{};

    public final byte[] head_unicom = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55,(byte) 0x55,(byte) 0x55};

    public final byte[] A_pre = new byte[]{};
    protected final byte[] cmd_i2c_writecrypt = new byte[]{0x11, 0x00};
    protected final byte[] cmd_i2c_readcrypt = new byte[]{0x12, 0x00};
    // 唤醒指令
    protected final byte[] cmd_wakeup = new byte[]{};
    protected final int wakeup_time = 1000;
    // 开始读卡
    protected void readBegin() {
        beginRead();
        startReading();
    }
    /**
     * STATE holds one of these values. In the code here only Connected is compared, in
     * checkReadClientStatus and in both notifyResult methods.
     */
    public final int Disconnect = 0;
    public final int Connecting = 1;
    public final int Connected = 2;
    protected int STATE;
    private String serverHost;
    int serverPort;
    /**
     * Last percentage reported to the callback. updateProgress only moves it forward, and
     * beginRead resets it to 0.
     */
    private int progress;
    /**
     * Tags a local command whose reply is routed by this flag and not by a fixed two-byte header:
     * 1 is offline search, 2 select, 3 offline read, 4 SAM reset, 5 SAM status and 6 SAM id.
     * handleDataWithCA checks it only after every fixed header failed to match.
     */
    private int commandFlag;
    /**
     * The payload handleResponse handled last; an identical next payload is ignored.
     * resetLastResponse clears it at the start of each attempt.
     */
    private byte[] lastResponse;
    // 最后一次读卡结果
    protected IDCardItem lastIDCard;

    /**
     * The value init returns. It starts as KT8000_ConnectServerError and is replaced by the
     * resultCode of RESP_LOGIN, so a login reply that never arrives within 10 seconds leaves the
     * error.
     */
    int connectResult;
    /**
     * Phase of a networked read: 1 search, 2 select, 3 data exchange. handleDataWithCB checks it
     * first to decide how to treat an answer.
     */
    private int step;
    public OnClientCallback clientCallback;
    /**
     * Runs on the "read_card" HandlerThread created in init. Every timeout and retry task is
     * posted here, and the WebSocket client is given it as well.
     */
    private Handler handler;
    /**
     * Only the length is used: 37 entries, so nCmdArr.length + 7 = 44 is the last stage of a read
     * and the stage that a find-card error returns.
     */
    public String[] nCmdArr = new String[]{"", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""};
    /**
     * The single pending wait. launchLatch creates it and clears it when done, and cancelLatch
     * counts it down. Only one waiter at a time is supported.
     */
    private CountDownLatch latch;
    // 等待开始前已到达的释放（应答先于 launchLatch 到达）
    private boolean released;
    /**
     * Guards latch and released together, so that a release racing with the start of a wait is
     * either delivered or remembered.
     */
    private final Object latchLock = new Object();
    /**
     * Busy flag shared by networked reads and local commands. beginRead and most local commands
     * set it, and checkReadClientStatus and several commands return KT8000_READ_UNFINISHED while
     * it is set.
     */
    public boolean readFlag;
    /**
     * From here down, each field receives one reply that handleDataWithCA parses and is read by
     * the waiting command once launchLatch returns. Each command clears its field, or presets it
     * to a timeout code, before sending, so a reply that never arrives reads as a timeout.
     */
    private byte[] searchResult;
    private byte[] selectResult;
    private int resetSamResult;
    private int samStatusResult;
    private byte[] samIdResult;
    private byte[] apduResult;
    private int powerOnResult;
    private int powerOffResult;
    private byte[] dnResult;
    private byte[] mcuSerialResult;
    private int updateSecretResult;
    private byte[] encryptCardResult;
    private byte[] dbmResult;
    private byte[] smscResult;
    private String iccidResult = null;
    private int readImsiResult = 0xffff;
    private int writeImsiResult = 0xffff;
    private int writeSmscResult = 0xffff;
    private String snResult = null;
    protected byte[] deviceInfoData = null;

    /**
     * The result of a networked read or an offline read. returnData, handleDataWithCA and
     * readIDCardWithoutNet set it, and RESP_READRESULT adds server signatures to it when retCode
     * is 1.
     */
    public IDCardItem retIDCard = null;
    // 开始时间
    private long startTime;

    protected byte[] cmd_open = new byte[]{};

    /**
     * Sent to the server after the stage-4 flush, and after a cached batch is replayed in
     * readCardData.
     */
    private byte[] pollCmd = new byte[]{};
    /**
     * In handleResponse, the second byte of a forwarded command is compared with respCodeA and
     * respCodeC, and only those two start forwarding to the reader.
     */
    private byte respCodeA = (byte) 0x88;
    private byte respCodeB = (byte) 0x84;
    private byte respCodeC = (byte) 0x82;
    /**
     * Set to a random value from 0 to 22 when a SAMV is bound, and incremented for each frame
     * built by getCommandA5A5.
     */
    protected int frameNumber;
    /**
     * Becomes 10 when the stage-4 answer gives a new card number and 5 when it repeats currentDn.
     */
    protected int value;
    /**
     * Used by startCardSearch and startCardSelect and wrapped by sendCommand according to the
     * transport. The fixed pair below is used by the offline search and select.
     */
    private byte[] startSearchCmd = {};
    private byte[] startSelectCmd = {};
    private final byte[] searchCardCmd = {0x20, 0x01};
    private final byte[] selectCardCmd = {0x20, 0x02};

    /**
     * Two-byte command headers. The reader echoes them in the first two reply bytes, and
     * handleDataWithCA matches them to choose which result field to fill.
     */
    protected byte[] cmd_read_iccid = {0x08, 0x01};
    protected byte[] cmd_read_health_no = {0x08, 0x20};
    protected byte[] cmd_read_imsi = {0x08, 0x61};
    protected byte[] cmd_write_imsi = {0x08, 0x62};
    protected byte[] cmd_write_smsc = {0x08, 0x63};
    protected byte[] cmd_read_smsc = {0x08, 0x64};

    protected byte[] cmd_read_dinfo = {0x09, 0x01};
    protected byte[] cmd_read_sn = {0x09, 0x02};
    protected byte[] cmd_close_ble = {0x09, 0x05};
    protected byte[] cmd_change_pin = {0x09, 0x06};
    protected byte[] cmd_device_sleep = {0x09, 0x07};
    protected byte[] cmd_update = {0x05, 0x01};
    protected byte[] cmd_read_samno = {0x12, (byte) 0xff};
    protected byte[] cmd_read_chipnumber = {0x07, 0x06};
    protected byte[] cmd_read_s1 = {0x07, 0x10};
    protected byte[] cmd_read_h1 = {0x07, 0x11};
    protected byte[] cmd_read_c1 = {0x07, 0x22};
    protected byte[] cmd_read_with_fp = {0x30, 0x10};
    protected byte[] cmd_read_with_fp_test = {0x30, 0x33};
    protected byte[] cmd_apdu = {0x08, 0x10};
    private byte[] imsiData = null;
    protected byte[] cmd_power_on = {0x08, 0x02};
    protected byte[] cmd_power_off = {0x08, 0x04};
    protected byte[] cmd_fp_power = {0x09, 0x0a};
    protected byte[] cmd_lost_pack = {0x09, 0x12};
    protected byte[] cmd_read_dn_8002 = {0x06, 0x05};
    protected byte[] cmd_read_dn = {0x06, 0x01};
    protected byte[] cmd_read_serial = {0x09, 0x0c};
    protected byte[] cmd_read_dbm = {0x09, 0x0e};
    protected byte[] cmd_read_sm4data = {0x0a, 0x10};
    protected byte[] cmd_sm4_update = {0x0a, 0x05};
    /**
     * The SAM reset, status and id replies are routed by commandFlag and not by these headers,
     * because handleDataWithCA has no header comparison for them.
     */
    protected byte[] cmd_reset_sam = {0x10, (byte) 0xff};
    protected byte[] cmd_get_sam_status = {0x11, (byte) 0xff};
    protected byte[] cmd_get_sam_id = {0x12, (byte) 0xff};

    SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.CHINA);

    /**
     * The select timeout. It is created for each select on non-NFC readers outside fast mode, and
     * removed when the select reply arrives or a result is returned.
     */
    Runnable timeoutTask;
    /**
     * Serial readers only: re-armed 2 seconds after each forwarded exchange and cancelled when the
     * next answer arrives or a result is returned.
     */
    private Runnable serialTimeoutTask = new SerialTimeoutTask(this);
    static final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    /**
     * Handed to each new WebSocketClient. It is null if the platform trust-manager factory fails.
     */
    private TrustManager[] trustManagers = defaultTrustManagers();
    /**
     * Posted 2 seconds after RESP_GETSAMVSERVER. A BINDSAMV reply or returnData removes it before
     * it runs.
     */
    private Runnable retryTask = new RetryConnectTask(this);
    HandlerThread handlerThread;

    /**
     * Passing a null KeyStore makes the factory use the platform's default trust store. A
     * GeneralSecurityException is printed and null is returned.
     */
    private static TrustManager[] defaultTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getConnect() {
        return STATE;
    }

    // 启用android调试log
    public void enableLog(boolean enable) {
        LogUtils.setDebug(enable);

    }

    public static VersionInfo getVersionInfo() {
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.setVersionName("5.8.4");
        versionInfo.setVersionCode(51);
        versionInfo.setVersionDetail("android_5.8.4_201909101428");
        return versionInfo;
    }

    private void sendPong() {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "PONG");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendJson(json);
    }

    /**
     * Ignored for NFC readers. It reports every whole percent between the old and new value, so
     * going from 40 to 45 calls the callback with 41, 42, 43, 44 and 45. Values at or below the
     * current one, or above 100, are dropped.
     */
    private synchronized void updateProgress(int progress) {
        if (readClient instanceof NfcReadClient) {
            return;
        }
        if (this.progress >= progress || progress > 100) {
            return;
        }

        int current = this.progress;
        for (int i = this.progress; i < progress; i++) {
            current++;
            if (clientCallback != null) {
                clientCallback.updateProgress(current);
            }
        }

        this.progress = progress;
    }

    /*
     * 请求服务器解绑samv
     */
    private void sendUnbindSamv(long samvID) {
        try {
            JSONObject json = buildMessage();
            JSONObject msg = new JSONObject();
            msg.put("type", "UNBINDSAMV");
            msg.put("", samvID);
            if (retIDCard != null) {
                // retCode 1 is how IDCardItem results mark success throughout this class.
                int readResult = retIDCard.retCode == 1 ? CardCode.KT8000_OperationSuccess : retIDCard.retCode;
                msg.put("readResult", readResult);
            }
            json.put("msg", msg);
            sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /*
     * 发送读卡结果到服务器
     */
    private void sendReadResult(IDCardItem cardItem, long samvID) {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "SEND_READRESULT");
            json.put("transNum", 1212);
            json.put("deviceToken", deviceToken);
            json.put("deviceMac", deviceMac);
            json.put("", samvID);
            LogUtils.i("clientSendReadResult retCode " + cardItem.retCode);
            if (cardItem.retCode == 1) {
                json.put("result", CardCode.KT8000_OperationSuccess);
                // With org.json, putting a null value removes the key, so null becomes an empty
                // string; the caching below then skips it through the isEmpty check.
                if (currentDn == null) {

                    currentDn = "";
                }
                json.put("", currentDn);
                json.put("readerId", getReaderName());
                if ("".equals(account)) {

                    json.put("address", cardItem.certAddress);
                    json.put("birthday", cardItem.bornDay);
                    json.put("effectDate", cardItem.effDate);
                    json.put("englishName", cardItem.englishName);
                    json.put("expireDate", cardItem.expDate);
                    json.put("gender", cardItem.gender);
                    json.put("genderCode", cardItem.genderCode);
                    json.put("idNum", cardItem.certNumber);
                    json.put("idType", cardItem.idCardType);
                    json.put("issueOrg", cardItem.certOrg);
                    json.put("name", cardItem.partyName);
                    json.put("nation", cardItem.nation);
                    json.put("nationCode", cardItem.nationCode);
                    json.put("passNum", cardItem.passNumber);
                    json.put("signCount", cardItem.numberOfIssues);
                    String imgBase64 = ImageBase64.replaceBlank(ImageBase64.bitmapToBase64(cardItem.picBitmap));
                    json.put("imageBase64", imgBase64);
                } else {
                    json.put("cardName", cardItem.partyName);
                    json.put("cardNum", cardItem.certNumber);
                    json.put("cardAddress", cardItem.certAddress);
                    json.put("", cardItem.gender);
                    json.put("period", cardItem.effDate + "-" + cardItem.expDate.trim());
                    json.put("authority", cardItem.certOrg);
                    json.put("birth", cardItem.bornDay);
                    json.put("ethnicity", cardItem.nation);
                    if ("".equals(account)) {
                        String imgBase64 = ImageBase64.replaceBlank(ImageBase64.bitmapToBase64(cardItem.picBitmap));
                        json.put("imageBase64", imgBase64);
                    }
                }

                // The cache is updated only for NFC, only when a card number is known, and only
                // when this card's batches are not stored yet. The whole map is then rewritten to
                // the file.
                if (cacheData != null && (readClient instanceof NfcReadClient) && !TextUtils.isEmpty(currentDn)) {
                    if (currentCacheData != null && !cacheData.has(currentDn)) {
                        // Checked before insertion, so at 10 entries one more is added, and at 11
                        // the first key the iterator yields is dropped and one added; the cache
                        // stays at 11 entries.
                        if (cacheData.length() > 10) {
                            Iterator<String> iterator = cacheData.keys();
                            String key = iterator.next();
                            cacheData.remove(key);
                            LogUtils.i("cacheData.length>10 remove :" + key);
                        }
                        cacheData.put(currentDn, currentCacheData);
                    }
                    FileUtils.writeFile(context.getCacheDir().getPath(), "idcardLog", cacheData.toString());
                }
            } else {
                json.put("result", cardItem.retCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendJson(json);
    }

    /**
     * 发送带签名信息的读卡结果
     *
     * @param cardItem    cardItem
     * @param encryptSign encryptSign
     * @param contentInfo contentInfo
     */
    private void sendKtReadResult(IDCardItem cardItem, String encryptSign, String contentInfo) {
        JSONObject json = new JSONObject();

        try {
            json.put("cmd", "SEND_READRESULT");
            json.put("transNum", 1212);
            json.put("deviceToken", deviceToken);
            json.put("deviceMac", deviceMac);
            json.put("", samvID);
            LogUtils.i("clientSendReadResult retCode " + cardItem.retCode);
            if (cardItem.retCode == 1) {
                json.put("result", CardCode.KT8000_OperationSuccess);
                if (currentDn == null) {
                    currentDn = "";
                }
                json.put("", currentDn);
                json.put("readerId", getReaderName());
                json.put("cardName", cardItem.partyName);
                json.put("cardNum", cardItem.certNumber);
                json.put("cardAddress", cardItem.certAddress);
                json.put("", cardItem.gender);
                json.put("period", cardItem.effDate + "-" + cardItem.expDate.trim());
                json.put("authority", cardItem.certOrg);
                json.put("birth", cardItem.bornDay);
                json.put("ethnicity", cardItem.nation);
                json.put("encryptSign", encryptSign);
                json.put("contentInfo", contentInfo);
                String imgBase64 = ImageBase64.replaceBlank(ImageBase64.bitmapToBase64(cardItem.picBitmap));
                json.put("imageBase64", imgBase64);

            } else {
                json.put("result", cardItem.retCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendJson(json);
    }

    // 供消息处理线程转交服务器消息
    static void onServerMessage(KaerReadClient client, String message) throws IOException {
        client.handleServerMessage(message);
    }

    // 供连接线程发起连接
    static void startConnect(KaerReadClient client, String host, int port, boolean useSSL) {
        client.connectServer2(host, port, useSSL);
    }

    // 供连接线程发送登录信息
    static void login(KaerReadClient client, String account, String password) {
        client.sendLogin(account, password);
    }

    /**
     * The WebSocket gets the class handler and trust managers. For NFC, the card cache is loaded
     * once: missing or empty file content gives an empty map, and unparsable content leaves
     * cacheData null, which turns caching off for the session.
     */
    private void connectWebSocket(String url) {

        androidClient = new WebSocketClient(URI.create(url), handler, null);
        androidClient.setTrustManagers(trustManagers);
        androidClient.connect();
        LogUtils.i("clientSocket.connect()");

        if (cacheData == null && readClient instanceof NfcReadClient) {
            String str = FileUtils.readFile(context.getCacheDir().getPath(), "idcardLog");
            LogUtils.i("str:" + str);
            if (!TextUtils.isEmpty(str)) {

                try {

                    cacheData = new JSONObject(str);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                cacheData = new JSONObject();
            }
        }
    }

    /**
     * serverPort is read again in sendRaw to decide on encryption.
     */
    private void setServer(String host, int port) {
        serverHost = host;
        serverPort = port;
    }

    /**
     * A port of -1 leaves the port out of the URL; useSSL chooses the scheme text.
     */
    private void connectServer2(String host, int port, boolean useSSL) {
        String url;

        if (port != -1) {
            url = (useSSL ? "" : "") + "://" + host + ":" + port;
        } else {
            url = (useSSL ? "" : "") + "://" + host;
        }

        connectWebSocket(url);
    }

    /**
     * 发送登录信息
     *
     * @param account
     * @param password
     */
    private void sendLogin(String account, String password) {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "SEND_LOGIN");
            json.put("transNum", 4626);
            json.put("role", "client");
            json.put("name", account);
            json.put("", password);
            json.put("readerType", getReaderType());
            json.put("readerMac", getReaderMac());
            json.put("readerVersion", getReaderVersion());
            json.put("softwareVersion", getSoftVersion());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendJson(json);
    }

    /**
     * 配置所有json发送
     *
     * @param json
     */
    private void sendJson(JSONObject json) {
        sendRaw(json.toString());
    }

    // 发送报文
    private void sendCommand(byte[] data) {
        if (readClient instanceof NfcReadClient || readClient instanceof BtReadClient) {
            doInBackground(data);
        } else {
            doInBackground(getCommandB(data));
        }
    }

    /**
     * content must hold at least 16 bytes: two pairs at bytes 0 to 3, then three groups of four
     * starting at byte 4, each joined low byte first. samId must be at least as long as the
     * resulting text.
     */
    private void formatSamId(byte[] content, char[] samId) {

        String str = String.format("", content[0] + content[1] * 256);
        str += String.format("", content[2] + content[3] * 256);

        for (int i = 0; i < 3; i++) {
            byte first = content[i * 4 + 4];
            byte second = content[i * 4 + 5];
            byte third = content[i * 4 + 6];
            byte fourth = content[i * 4 + 7];
            long num = Long
                    .valueOf(String.format("", first), 16)
                    + Long.valueOf(String.format("", second), 16)
                    * 256
                    + Long.valueOf(String.format("", third),
                    16)
                    * 256
                    * 256
                    + Long.valueOf(String.format("", fourth),
                    16)
                    * 256
                    * 256
                    * 256;
            if (i == 1) {
                str += "-" + String.format("", num);
            } else {
                str += "-" + num;
            }

        }

        char[] hx = str.toCharArray();

        for (int i = 0; i < hx.length; i++) {
            samId[i] = hx[i];
        }
    }

    /**
     * 获取samv服务器信息
     */
    private void sendGetSamvServer() {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "SEND_GETSAMVSERVER");
            json.put("transNum", 1212);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(json);
    }

    /**
     * 通知UI进度
     *
     * @param count 当前进度值
     */
    private void reportProgress(int count) {
        // 更新进度
        updateProgress(count);
    }

    // 发送json数据至服务器
    private void sendRaw(String content) {
        if (androidClient != null) {
            if (serverPort == 6891) {
                // 加密数据后发送
                if (content != null) {
                    content = AESSecurity.encrypt(content, aesKey);
                }
            }

            LogUtils.i("send data ");
            if (!androidClient.isOpen()) {
                LogUtils.w("clientSendMsg androidClient.isOpen() false ");
                return;
            }
            androidClient.send(content);
        } else {
            LogUtils.w("androidClient==null");
        }
    }

    /**
     * A server-forwarded frame has a 7-byte header whose bytes 5 and 6 give the payload length
     * high byte first. For example, 0x01 and 0x02 mean 258 payload bytes from offset 7. A payload
     * identical to the last one is ignored.
     */
    private synchronized void handleResponse(byte[] response) {
        byte[] header = Arrays.copyOf(response, 7);
        byte[] data = Arrays.copyOfRange(response, 7, (header[5] & 0xFF) * 256 + 7 + (header[6] & 0xFF));
        LogUtils.i(ByteUtils.formatData(data));
        if (!Arrays.equals(lastResponse, data)) {
            lastResponse = data;
            byte[] prefix = Arrays.copyOfRange(response, 0, 5);
            // A frame whose first five bytes match A carries a final reader result and goes
            // straight to readResult with status handling.
            if (Arrays.equals(prefix, A)) {
                readResult(0, data);
            } else if (Arrays.equals(prefix, B)) {
                // The last payload byte is dropped before forwarding. Only the first command whose
                // second byte is respCodeA or respCodeC starts the timer, sets flag and reaches
                // the reader; later frames are skipped until flag clears.
                byte[] cmdData = new byte[data.length - 1];
                System.arraycopy(data, 0, cmdData, 0, cmdData.length);
                try {
                    if (!flag) {
                        if (respCodeA == cmdData[1]) {
                            startTime = System.currentTimeMillis();
                            flag = true;
                            sendCommand(cmdData);
                        } else if (respCodeC == cmdData[1]) {
                            startTime = System.currentTimeMillis();
                            flag = true;
                            sendCommand(cmdData);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every relayed message uses this envelope; callers add their payload under "msg" and the
     * reply comes back as SEND_MESSAGE with a matching type.
     */
    private JSONObject buildMessage() throws JSONException {
        JSONObject msg = new JSONObject();
        msg.put("cmd", "SEND_MESSAGE");
        msg.put("", deviceToken);
        msg.put("from", sessionToken);
        return msg;
    }

    /**
     * 请求绑定samv
     *
     * @param token
     */
    private void sendBindSamv(String token) {
        try {
            JSONObject json = buildMessage();
            JSONObject msg = new JSONObject();
            msg.put("type", "BINDSAMV");
            if (account != null) {
                msg.put("userName", account);
            }
            json.put("msg", msg);
            sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 累积总共读取的数据，便于UI展示
    private synchronized void accumulateLength(byte[] data) {
        if (data == null) {
            return;
        }
        // 累加数据大小
        receivedLength += data.length;
        // 计算并通知当前进度
        reportProgress(receivedLength * 100 / 2115);
    }

    /**
     * Resets per-read state and tells the callback the start time, so stale cache or retry state
     * from an earlier read cannot carry over.
     */
    private void beginRead() {
        if (clientCallback != null) {
            clientCallback.preExcute(System.currentTimeMillis());
        }
        progress = 0;
        readFlag = true;
        retryCount = 0;
        cachedReadJson = null;
        cacheLoaded = false;
    }

    /**
     * 发送需要蓝牙转发的数据
     *
     * @param data 发送数据内容
     */
    private void sendData(String data) {
        try {
            JSONObject json = buildMessage();
            JSONObject msg = new JSONObject();
            msg.put("type", "");
            msg.put("", samvID);
            msg.put("data", data);
            json.put("msg", msg);
            sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 字节转ASCII十六进制字符，低半字节在前
    private byte[] toAsciiHex(byte[] data) {
        byte[] ret = new byte[18];

        for (int i = 0; i < data.length; i++) {
            if (data[i] == ((byte) 0xff)) {
                ret[i * 2] = 0x46;
                ret[i * 2 + 1] = 0x46;
            } else {
                ret[i * 2 + 1] = (byte) (((data[i] + 256) % 256) / 16 + 0x30);
                ret[i * 2] = (byte) (((data[i] + 256) % 256) % 16 + 0x30);
            }
        }

        return ret;
    }

    private void resetLastResponse() {
        lastResponse = null;
    }

    // 处理来自服务器的信息
    private void handleServerMessage(String message) throws IOException {
        try {
            JSONObject json = new JSONObject(message);
            String cmd = json.getString("cmd");
            if ("PING".equals(cmd)) {
                // 服务器心跳包
                sendPong();
            } else if ("RESP_LOGIN".equals(cmd)) {
                // 处理登录应答
                sessionToken = CommonUtil.GetJsonStringValue(json, "sessionToken");
                // A reply without resultCode counts as KT8000_LoginCMSError.
                int resultCode = CommonUtil.GetJsonIntValue(json, "resultCode", CardCode.KT8000_LoginCMSError);
                connectResult = resultCode;
                cancelLatch();
            } else if ("RESP_GETSAMVSERVER".equals(cmd)) {
                // 返回samv服
                deviceToken = CommonUtil.GetJsonStringValue(json, "deviceToken");
                deviceMac = CommonUtil.GetJsonStringValue(json, "deviceMac");
                // Without a device token the read fails at once through returnData. With one, the
                // retry task is re-posted before binding, so a bind reply that never comes
                // triggers it after 2 seconds.
                if (!TextUtils.isEmpty(deviceToken)) {
                    // 随机数种子
                    seed = (int) (Math.random() * 100);
                    handler.removeCallbacks(retryTask);
                    handler.postDelayed(retryTask, 2000);
                    sendBindSamv(sessionToken);
                } else {
                    LogUtils.i("GetSamvServerError ");
                    IDCardItem cardItem = new IDCardItem(
                            CommonUtil.GetJsonIntValue(json, "resultCode", CardCode.KT8000_ClaimRemoteSAMVError));
                    returnData(cardItem);
                }
            } else if ("RESP_READRESULT".equals(cmd)) {
                LogUtils.i("RESP_READRESULT");
                // The token and MAC are used for one read only. Server signatures are copied only
                // onto a successful result, and the latch notifyResult waits on is released.
                deviceToken = null;
                deviceMac = null;
                String uuid = CommonUtil.GetJsonStringValue(json, "uuid");
                String nfcSignature = CommonUtil.GetJsonStringValue(json, "nfcSignature");
                String timeTag = CommonUtil.GetJsonStringValue(json, "timeTag");
                String timestamp = CommonUtil.GetJsonStringValue(json, "timestamp");
                String procId = CommonUtil.GetJsonStringValue(json, "procId");
                String contentSign = CommonUtil.GetJsonStringValue(json, "contentSign");
                String photoSign = CommonUtil.GetJsonStringValue(json, "photoSign");
                String contentSignFields = CommonUtil.GetJsonStringValue(json, "contentSignFields");
                String photoSignFields = CommonUtil.GetJsonStringValue(json, "photoSignFields");
                if (retIDCard != null) {
                    if (retIDCard.retCode == 1) {
                        retIDCard.dn = currentDn;
                        retIDCard.uuid = uuid;
                        retIDCard.nfcSignature = nfcSignature;
                        retIDCard.timeTag = timeTag;
                        retIDCard.timestamp = timestamp;
                        retIDCard.procId = procId;
                        retIDCard.contentSign = contentSign;
                        retIDCard.photoSign = photoSign;
                        retIDCard.contentSignFields = contentSignFields;
                        retIDCard.photoSignFields = photoSignFields;
                    }
                }
                LogUtils.i("resp_readresult");
                cancelLatch();
            } else if ("RESP_MESSAGE".equals(cmd)) {

            } else if ("SEND_MESSAGE".equals(cmd)) {
                // 收到服务器消息
                JSONObject msg = json.getJSONObject("msg");
                String type = CommonUtil.GetJsonStringValue(msg, "type");

                if ("BINDSAMV".equals(type)) {
                    handler.removeCallbacks(retryTask);
                    // A missing or zero samvID counts as a failed bind.
                    samvID = CommonUtil.GetJsonLongValue(msg, "", 0);
                    if (samvID != 0) {
                        // 随机的初始帧序号
                        frameNumber = (int) (Math.random() * 23);
                        readCardData();
                    } else {
                        LogUtils.i("BindSamv error");
                        IDCardItem cardItem = new IDCardItem(
                                CommonUtil.GetJsonIntValue(json, "resultCode", CardCode.KT8000_ClaimRemoteSAMVError));
                        returnData(cardItem);
                    }
                } else if ("UNBINDSAMV".equals(type)) {
                    LogUtils.i("resp_unbind");

                    samvID = 0;

                } else if ("".equals(type)) {
                    // 返回需要蓝牙转发的data
                    String data = CommonUtil.GetJsonStringValue(msg, "data");
                    // Reader-bound data comes Base64-encoded; an empty value is skipped.
                    if (!TextUtils.isEmpty(data)) {
                        handleResponse(Base64.decode(data));
                    }
                } else if ("PREREAD".equals(type)) {
                    // A PREREAD from the server restarts reading only when a retry is pending and
                    // nothing is being forwarded.
                    if (!flag && retError) {
                        startReading();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // 读取卡数据
    private void readCardData() {
        step = 3;
        pendingJson = new JSONObject();
        startTime = System.currentTimeMillis();
        if (cachedReadJson == null) {
            stage = 3;
            sendCommand(cmd_open);
        } else {
            stage = 5;
            clientPreRead(cachedReadJson);
            // 轮询指令
            sendMsg(pollCmd);
        }
    }

    // 开始读身份证数据
    private void startReading() {
        LogUtils.i("begin read card");
        retError = false;
        flag = false;
        resetLastResponse();
        receivedLength = 0;

        if (retryCount == 0) {
            // 寻卡
            if (fastReadFlag) {
                startCardSearch();
            } else {
                // 选卡
                startCardSelect();
            }
        } else {
            // 轮询读取
            readCardData();
        }
    }

    // 寻卡指令
    private void startCardSearch() {
        stage = 1;
        step = 1;
        sendCommand(startSearchCmd);
    }

    // 选卡指令
    private void startCardSelect() {
        stage = 2;
        step = 2;
        if (!(readClient instanceof NfcReadClient) && !fastReadFlag) {
            timeoutTask = new ReadTimeoutTask(this);
            handler.postDelayed(timeoutTask, (readClient instanceof OtgReadClient)
                    || readClient instanceof SerialReadClient ? 2500 : 1500);

        }
        sendCommand(startSelectCmd);
    }

    public void setNeedFingerPrint(boolean flag) {
        needFingerPrint = flag;
    }


    public boolean isNeedFingerPrint() {
        return needFingerPrint;
    }

    /**
     * The passed object itself gets the type and samvID keys, so a cached batch replayed later
     * carries them too.
     */
    protected void clientPreRead(JSONObject data) {
        try {
            JSONObject json = buildMessage();
            data.put("type", "PREREAD");
            data.put("", samvID);
            json.put("msg", data);
            sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * readFlag clears first, even when nothing is sent. Unbind goes before the result, and then
     * the call waits up to 5 seconds for RESP_READRESULT to fill in the signatures. With no samvID
     * bound, or when not connected, nothing is sent.
     */
    protected void notifyResult(IDCardItem idCardItem) {
        readFlag = false;
        if (STATE == Connected) {
            if (samvID != 0) {
                LogUtils.i("notifyResult ");
                long samvID = this.samvID;
                this.samvID = 0;
                sendUnbindSamv(samvID);
                sendReadResult(idCardItem, samvID);
                launchLatch(5);
            } else if (samvID == 0) {
                LogUtils.i("notifyResult samvID client= 0 ");
                return;
            }
        } else {
            LogUtils.i("notifyResult STATE Disconnected ");
        }
    }

    /**
     * Unlike the plain overload, this one does not unbind, clear samvID or clear readFlag.
     */
    protected void notifyResult(IDCardItem idCardItem, String encryptSign, String contentInfo) {
        if (STATE == Connected) {
            LogUtils.i("notifyKTIDCardResult ");
            sendKtReadResult(idCardItem, encryptSign, contentInfo);
            launchLatch(5);

        } else {
            LogUtils.w("notifyKTIDCardResult STATE Disconnected ");
        }
    }

    /**
     * Ends a read: all three pending tasks are cancelled so none fires later, the result is
     * stored, and the waiter is released.
     */
    protected void returnData(IDCardItem cardItem) {
        LogUtils.i("return Data");
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        if (serialTimeoutTask != null) {
            handler.removeCallbacks(serialTimeoutTask);
        }
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
        }
        retIDCard = cardItem;
        cancelLatch();
    }

    /**
     * Returns 0 when the reader can take a command; every local command passes any other value
     * back to its caller as the error code.
     */
    protected abstract int checkConAvailable();


    /**
     * Parameters are checked before anything is started; an empty value or port 0 returns
     * KT8000_ParamError. forgetRelease runs before the connect thread starts, so a release left
     * over from an earlier wait cannot end this wait early, while a reply that arrives fast is
     * still remembered. The call then blocks for up to 10 seconds.
     */
    protected int init(KaerReadClient readClient, Context context, String serverHost,
                     int serverPort, String account, String password, boolean isRealUrl) {
        if (TextUtils.isEmpty(serverHost) || serverPort == 0 || TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            return CardCode.KT8000_ParamError;
        }
        handlerThread = new HandlerThread("read_card");
        handlerThread.start();
        handler = new ClientHandler(this, handlerThread.getLooper());
        this.readClient = readClient;
        this.context = context;
        this.account = account;
        this.password = password;
        setServer(serverHost, serverPort);
        connectResult = CardCode.KT8000_ConnectServerError;
        forgetRelease();
        new Thread(new ConnectServerTask(this, serverHost, serverPort, isRealUrl)).start();
        launchLatch();
        LogUtils.i("" + connectResult);
        return connectResult;
    }
    /**
     * Returns 0 only when connected and not busy; the connection error takes priority over busy.
     */
    protected int checkReadClientStatus() {
        int ret = 0;
        if(STATE != Connected){
            ret = CardCode.KT8000_ConnectServerError;
        }else if(readFlag){
            ret = CardCode.KT8000_READ_UNFINISHED;
        }
        return ret;
    }

    public void disconnectServer() {
        samvID = 0;
        if (androidClient != null) {
            androidClient.close();
            androidClient = null;
        }
    }

    public void setClientCallback(OnClientCallback callback) {
        clientCallback = callback;
    }

    protected int getIndex() {
        return stage;
    }

    /**
     * lastCommand needs at least five bytes. Only frames whose first five bytes match B are
     * processed: the command and answer go on joined together, with the answer's last byte
     * removed. Any other frame returns 0.
     */
    public synchronized int handleData(byte[] lastCommand, byte[] data) {

        byte[] header = new byte[5];
        System.arraycopy(lastCommand, 0, header, 0, header.length);
        LogUtils.i("" + ByteUtils.formatData(lastCommand) + " " + ByteUtils.formatData(data));
        if (Arrays.equals(B, header)) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(lastCommand, 0, lastCommand.length);
            byteArrayOutputStream.write(data, 0, data.length);
            return handleDataWithCB(byteArrayOutputStream.toByteArray(),
                    Arrays.copyOf(data, data.length - 1));
        }

        return 0;
    }

    // 处理设备对本地指令的应答，按指令头分发结果
    public boolean handleDataWithCA(byte[] data, int length) {
        byte[] cmd = Arrays.copyOf(data, 2);
        if (Arrays.equals(cmd_read_iccid, cmd)) {
            if (data[2] != ((byte) 0x90)) {
                // The signed status byte becomes decimal text, so 0x85 is stored as "-123".
                iccidResult = "" + data[2];
                return true;
            }
            try {
                iccidResult = new String(data, 3, length - 4, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return true;
        }
        if (Arrays.equals(cmd_read_imsi, cmd)) {
            if (data[2] != ((byte) 0x90)) {
                readImsiResult = data[2];
                return true;
            }
            imsiData = new byte[length - 4];
            System.arraycopy(data, 3, imsiData, 0, length - 4);
            return true;
        }
        if (Arrays.equals(cmd_write_imsi, cmd)) {
            if (data[2] == ((byte) 0x90)) {
                writeImsiResult = 1;
            } else {
                writeImsiResult = data[2];
            }
            return true;
        }
        if (Arrays.equals(cmd_write_smsc, cmd)) {
            if (data[2] == ((byte) 0x90)) {
                writeSmscResult = 1;
            } else {
                writeSmscResult = data[2];
            }
            return true;
        }
        // The whole reply is kept, and readSMSC checks its status and picks out the number bytes.
        if (Arrays.equals(cmd_read_smsc, cmd)) {
            smscResult = data;
            return true;
        }
        if (Arrays.equals(cmd_read_dinfo, cmd)) {
            if (data[2] == ((byte) 0x90)) {
                deviceInfoData = new byte[length - 4];
                System.arraycopy(data, 3, deviceInfoData, 0, deviceInfoData.length);
            } else {
                deviceInfoData = null;
            }
            return true;
        }
        if (Arrays.equals(cmd_read_sn, cmd)) {
            if (data[2] != ((byte) 0x90)) {
                snResult = "" + data[2];
                return true;
            }
            try {
                snResult = new String(data, 3, length - 4, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return true;
        }
        if (Arrays.equals(cmd_apdu, cmd)) {
            LogUtils.i("" + ByteUtils.formatData(data, 100));
            if (data[2] != ((byte) 0x90)) {
                apduResult = new byte[]{data[2]};
                return true;
            }
            apduResult = new byte[length - 4];
            System.arraycopy(data, 3, apduResult, 0, length - 4);
            return true;
        }
        if (Arrays.equals(cmd_power_on, cmd)) {
            LogUtils.i("cmd_power_on " + ByteUtils.formatData(data, 100));
            if (data[2] == ((byte) 0x90)) {
                powerOnResult = 0;
            } else {
                powerOnResult = data[2];
            }
            return true;
        }
        if (Arrays.equals(cmd_power_off, cmd)) {
            LogUtils.i("cmd_power_off " + ByteUtils.formatData(data, 100));
            if (data[2] == ((byte) 0x90)) {
                powerOffResult = 0;
            } else {
                powerOffResult = data[2];
            }
            return true;
        }
        // On success the card item is built from the whole reply without its last byte; on failure
        // only the status byte is kept.
        if (Arrays.equals(cmd_read_with_fp, cmd)) {
            retIDCard = data[2] == ((byte) 0x90) ? new IDCardItem(Arrays.copyOf(data, data.length - 1))
                    : new IDCardItem(data[2]);
            return true;
        }
        if (Arrays.equals(cmd_read_with_fp_test, cmd)) {
            if (data[2] == ((byte) 0x90)) {
                retIDCard = new IDCardItem(1);
            } else {
                retIDCard = new IDCardItem(data[2]);
            }
            return true;
        }
        // Both card-number commands share one result. The payload starts at byte 4, one byte later
        // than in the other replies, and a one-byte result means an error status.
        if (Arrays.equals(cmd_read_dn, cmd) || Arrays.equals(cmd_read_dn_8002, cmd)) {
            if (data[2] == ((byte) 0x90)) {
                dnResult = Arrays.copyOfRange(data, 4, data.length - 1);
            } else {
                dnResult = new byte[]{data[2]};
            }
            return true;
        }
        if (Arrays.equals(cmd_read_serial, cmd)) {
            if (data[2] == ((byte) 0x90)) {
                mcuSerialResult = new byte[length - 4];
                System.arraycopy(data, 3, mcuSerialResult, 0, length - 4);
            } else {
                mcuSerialResult = new byte[]{data[2]};
            }
            LogUtils.i("MCUSerial " + ByteUtils.byteToHexString(mcuSerialResult));
            return true;
        }
        if (Arrays.equals(cmd_sm4_update, cmd)) {
            if (data[2] == ((byte) 0x90)) {
                updateSecretResult = 0;
            } else {
                updateSecretResult = data[2];
            }
            LogUtils.i("update MCU secret  updateMCUSecretRet:" + updateSecretResult);
            return true;
        }
        if (Arrays.equals(cmd_read_sm4data, cmd)) {
            if (data[2] == ((byte) 0x90)) {
                encryptCardResult = new byte[length - 4];
                System.arraycopy(data, 3, encryptCardResult, 0, length - 4);
            } else {
                encryptCardResult = new byte[]{data[2]};
            }
            LogUtils.i("encryptCardInfo " + ByteUtils.byteToHexString(encryptCardResult));
            return true;
        }
        // Keeps the header and status bytes as well, dropping only the last byte, and getSimCarDbm
        // copies it unchanged.
        if (Arrays.equals(cmd_read_dbm, cmd)) {
            dbmResult = new byte[length - 1];
            System.arraycopy(data, 0, dbmResult, 0, dbmResult.length);
            LogUtils.i("" + ByteUtils.byteToHexString(dbmResult));
            return true;
        }
        // Offline search and select keep only the first three bytes, so their callers read the
        // status at index 2. The flag is cleared here as well as by the caller.
        if (commandFlag == 1) {
            LogUtils.i(" commandFlag 1 " + length);
            searchResult = Arrays.copyOf(data, 3);
            commandFlag = 0;
            return true;
        }
        if (commandFlag == 2) {
            LogUtils.i(" commandFlag 2 " + length);
            selectResult = Arrays.copyOf(data, 3);
            commandFlag = 0;
            return true;
        }
        if (commandFlag == 3) {
            LogUtils.i(" commandFlag 3 " + length);
            LogUtils.d("result:" + ByteUtils.byteToHexString(data));
            // A reply longer than 1000 bytes counts as a full card record; any shorter reply gives
            // an error item from its status byte.
            retIDCard = length > 1000 ? new IDCardItem(data) : new IDCardItem(data[2]);
            commandFlag = 0;
            return true;
        }
        // Flags 4 to 6 are not cleared here; the SAM methods reset commandFlag once their wait
        // ends.
        if (commandFlag == 4) {
            LogUtils.i("cmd_reset_sam " + ByteUtils.formatData(data, 100));
            if (data[2] == ((byte) 0x90)) {
                resetSamResult = 0;
            } else {
                resetSamResult = data[2];
            }
            return true;
        }
        if (commandFlag == 5) {
            LogUtils.i("cmd_get_sam_status " + ByteUtils.formatData(data, 100));
            if (data[2] == ((byte) 0x90)) {
                samStatusResult = 0;
            } else {
                samStatusResult = data[2];
            }
            return true;
        }
        if (commandFlag == 6) {
            LogUtils.i("cmd_get_sam_id " + ByteUtils.formatData(data, 100));
            if (data[2] != ((byte) 0x90)) {
                samIdResult = new byte[]{data[2]};
                return true;
            }
            samIdResult = new byte[length - 4];
            System.arraycopy(data, 3, samIdResult, 0, length - 4);
            return true;
        }
        // A reply with a zero header and status 33 is accepted without storing anything.
        if (cmd[0] == 0 && cmd[1] == 0 && data[2] == 33) {
            LogUtils.i("");
            return true;
        }
        return false;
    }

    // 处理读卡过程中设备对转发指令的应答
    public int handleDataWithCB(byte[] lastCommand, byte[] data) {
        if (lastCommand == null) {
            flag = false;
            // For a serial reader still searching or selecting, a missing command is reported
            // through readResult as an empty reply.
            if (step < 3 && readClient instanceof SerialReadClient) {
                readResult(0, new byte[]{});
            }
            return -1;
        }
        // A null answer, or a two-byte answer starting with 0xff, ends the read with
        // KT8000_FindCardError.
        if (data == null || (data.length == 2 && data[0] == ((byte) 0xff))) {
            LogUtils.w("handleDataWithCB findCard Error");
            readResult(CardCode.KT8000_FindCardError, null);
            return nCmdArr.length + 7;
        }
        // startCardSelect sets stage to 2 first, so this returns 1.
        if (step == 1) {
            LogUtils.i("search card " + ByteUtils.formatData(lastCommand));
            startCardSelect();
            return stage - 1;
        }
        // A select answer cancels the select timeout and asks for a SAMV server; the rest of the
        // read continues in handleServerMessage. step stays 2 until readCardData sets it to 3.
        if (step == 2 || stage == 2) {
            LogUtils.i("select card " + ByteUtils.formatData(lastCommand));
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }
            sendGetSamvServer();
            if (readClient instanceof SerialReadClient) {
                handler.postDelayed(serialTimeoutTask, 2000);
            }
            return stage - 1;
        }
        try {
            handler.removeCallbacks(serialTimeoutTask);
            if (!needFingerPrint && stage == 11 && data.length >= 5 && readClient instanceof NfcReadClient
                    && Arrays.equals(new byte[]{}, Arrays.copyOfRange(data, data.length - 5, data.length - 3))) {
                data[data.length - 5] = 0;
                lastCommand = getCommandB(data);
            }
            // Every answer is stored under its stage number as Base64 of the joined command and
            // answer.
            pendingJson.put(String.valueOf(stage), Base64.encodeBytes(lastCommand));
            // Flush stages are 4, 16, 30 and 44, plus 6 for non-NFC readers; at every other stage
            // the answer is only collected. At 5, and at 6 for NFC, the answer is also relayed at
            // once.
            if (stage != 4 && (readClient instanceof NfcReadClient || stage != 6) && stage != 16 && stage != 30 && stage != 44) {
                if (stage == 5 || stage == 6) {
                    sendMsg(lastCommand);
                } else if (stage == 7 && Arrays.equals(cmd_correct, data)) {
                    pendingJson = new JSONObject();
                    if (cacheData != null && cacheData.has(currentDn) && readClient instanceof NfcReadClient && !cacheLoaded) {
                        JSONObject cached = cacheData.getJSONObject(currentDn);
                        clientPreRead(cached.getJSONObject("group_one"));
                        clientPreRead(cached.getJSONObject("group_two"));
                        stage = nCmdArr.length + 7;
                        cacheLoaded = true;
                    }
                } else if (stage == 31) {
                    if (Arrays.equals(!needFingerPrint && readClient instanceof NfcReadClient ? new byte[4]
                            : lastCommand, new byte[]{})) {
                        stage = nCmdArr.length + 7;
                    }
                } else if (stage == 32) {
                    if (!needFingerPrint && readClient instanceof NfcReadClient) {
                        data = new byte[83];
                    }
                    if (data.length == 83 && Arrays.equals(new byte[]{}, Arrays.copyOf(data, 5))) {
                        stage = nCmdArr.length + 7;
                    }
                }
            } else {
                // A flush sends the batch as a PREREAD before the stage-specific steps below.
                clientPreRead(pendingJson);
                // The first 16 bytes of a stage-4 answer longer than 16 bytes give the card
                // number, and a fresh cache record starts. cachedReadJson keeps this batch object,
                // which is replaced a few lines below, for retries.
                if (stage == 4) {
                    if (data.length > 16) {
                        String dn = ByteUtils.byteToHexString(Arrays.copyOf(data, 16));
                        value = !dn.equals(currentDn) ? 10 : 5;
                        currentCacheData = new JSONObject();
                        currentDn = dn;
                    }
                    sendMsg(pollCmd);
                    cachedReadJson = pendingJson;
                }
                if (stage == 30) {
                    cacheLoaded = true;
                }
                // For a new NFC card, the stage-16 batch is stored as group_one and the stage-30
                // batch as group_two, for sendReadResult to save.
                if ((stage == 16 || stage == 30) && readClient instanceof NfcReadClient && cacheData != null
                        && !cacheData.has(currentDn)) {
                    if (stage == 16) {
                        currentCacheData.put("group_one", pendingJson);
                    } else if (stage == 30) {
                        currentCacheData.put("group_two", pendingJson);
                    }
                }
                pendingJson = new JSONObject();
            }
            stage++;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (data != null) {
            receivedLength += data.length;
        }
        // Progress is reported on every third stage against a fixed 2200 bytes, so 1100 bytes
        // reports 50.
        if (stage % 3 == 0) {
            updateProgress(receivedLength * 100 / 2200);
        }
        // The read continues while stage is not 7, at most 44, and, at 8, only when the answer
        // matched. Otherwise the burst ends: after stage 6, stage becomes 7 and flag clears, and
        // after stage 44 it becomes 45. A pending retry then restarts.
        if (stage != 7 && stage <= nCmdArr.length + 7 && (stage != 8 || Arrays.equals(cmd_correct, data))) {
            if (readClient instanceof SerialReadClient) {
                handler.postDelayed(serialTimeoutTask, 2000);
            }
        } else {
            flag = false;
            if (retError) {
                startReading();
            }
        }
        return stage - 1;
    }

    /**
     * Three APDUs run in turn, and the first failure is returned. On success, the first 10 bytes
     * of the last answer are copied from apduResult, so sn needs room for 10.
     */
    protected int getCardSN(byte[] sn, short[] length) {
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        if (sn == null || length == null) {
            return -1;
        }
        byte[] select = {};
        byte[] setting = {};
        byte[] read = {};
        byte[] response = new byte[100];
        short[] respLen = new short[1];
        ret = sendApduCommand(select, response, respLen);
        if (ret == 0) {
            ret = sendApduCommand(setting, response, respLen);
        }
        if (ret == 0) {
            ret = sendApduCommand(read, response, respLen);
        }
        if (ret == 0) {
            System.arraycopy(apduResult, 0, sn, 0, 10);
            length[0] = 10;
        }
        return ret;
    }


    /**
     * Same three-step sequence as getCardSN, copying 10 bytes into iccid.
     */
    protected int getICCIDData(byte[] iccid, short[] length) {
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        if (iccid == null || length == null) {
            return -1;
        }
        byte[] select = {};
        byte[] setting = {};
        byte[] read = {};
        byte[] response = new byte[100];
        short[] respLen = new short[1];
        ret = sendApduCommand(select, response, respLen);
        if (ret == 0) {
            ret = sendApduCommand(setting, response, respLen);
        }
        if (ret == 0) {
            ret = sendApduCommand(read, response, respLen);
        }
        if (ret == 0) {
            System.arraycopy(apduResult, 0, iccid, 0, 10);
            length[0] = 10;
        }
        return ret;
    }


    /**
     * Two bytes, high byte first: 0x0123 gives {0x01, 0x23}. Bits above 16 are dropped.
     */
    protected byte[] getBytes(int value) {
        byte b2 = (byte) (value & 0xff);
        byte b3 = (byte) ((value >> 8) & 0xff);
        return new byte[]{b3, b2};
    }

    protected abstract void doInBackground(byte[] data);

    protected abstract String getReaderMac();

    protected abstract String getReaderName();

    protected abstract int getReaderType();

    protected abstract String getReaderVersion();

    protected abstract String getSoftVersion();

    // 组装本地指令
    protected synchronized byte[] getCommandA(byte[] data) {
        return getCommandA_pre(data, (byte) 0x69);
    }
    /**
     * Frame: 0xA5 0xA5, frame number, command, a two-byte length, data, then an XOR checksum of
     * every byte from index 2. The length is 7 plus the data size, which equals the whole frame
     * size: a frame with no data is 7 bytes long. Only the low 8 bits of frameNumber are written.
     */
    public synchronized byte[] getCommandA5A5(byte cmd,byte[] data){
        int length = 0;
        if(data!= null){
            length = data.length;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0xA5);
        baos.write(0xA5);
        baos.write(frameNumber++);
        baos.write(cmd);
        // 长度大小固定2位16进制长度
        byte[] dataLen = getBytes(7 + length);
        baos.write(dataLen, 0, dataLen.length);
        if(length > 0){
            baos.write(data, 0, data.length);
        }
        byte[] cmdData = baos.toByteArray();
        byte checkSum = 0;
        for(int i = 2;i < cmdData.length;i++){
            checkSum ^= cmdData[i];
        }
        baos.write(checkSum);
        return  baos.toByteArray();
    }

    /**
     * The length field counts the data plus one, so 2 data bytes give 0x00 0x03. The checksum XORs
     * every byte from index 5 on and is appended.
     */
    protected synchronized byte[] getCommandA_pre(byte[] data, byte cmd) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(A_pre, 0, A_pre.length);
        baos.write(cmd);
        // 长度大小固定2位16进制长度
        byte[] dataLen = getBytes(data.length + 1);
        baos.write(dataLen, 0, dataLen.length);
        baos.write(data, 0, data.length);
        byte[] cmdData = baos.toByteArray();
        byte checkSum = 0;
        for (int i = 5; i < cmdData.length; i++) {
            checkSum ^= cmdData[i];
        }
        baos.write(checkSum);
        return baos.toByteArray();
    }

    // 发送卡数据转发
    protected synchronized byte[] getCommandB(byte[] data) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(B, 0, B.length);
        // 长度大小固定2位16进制长度
        byte[] dataLen = getBytes(data.length + 1);
        baos.write(dataLen, 0, dataLen.length);
        baos.write(data, 0, data.length);
        byte[] cmdData = baos.toByteArray();
        byte checkSum = 0;
        for (int i = 5; i < cmdData.length; i++) {
            checkSum ^= cmdData[i];
        }
        baos.write(checkSum);
        return baos.toByteArray();
    }

    // 释放线程锁
    public void cancelLatch() {
        LogUtils.i("cancelLatch " + (latch == null));
        try {
            synchronized (latchLock) {
                if (latch != null) {
                    latch.countDown();
                } else {
                    released = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void launchLatch() {
        launchLatch(10);
    }

    protected void launchLatch(int timeout) {
        launchLatch(timeout, TimeUnit.SECONDS);
    }

    // 新指令发出前调用，忘掉上一次等待结束后迟到的释放
    protected void forgetRelease() {
        synchronized (latchLock) {
            released = false;
        }
    }

    /**
     * Consumes a release that came before the wait started, then waits up to the timeout. A
     * timeout returns quietly, so callers tell timeout from success by their result field. Only
     * its own latch is cleared, so a newer waiter is not wiped out.
     */
    protected void launchLatch(int timeout, TimeUnit unit) {
        CountDownLatch current = new CountDownLatch(1);
        synchronized (latchLock) {
            if (released) {
                released = false;
                current.countDown();
            }
            latch = current;
        }
        try {
            LogUtils.i("launchLatch start " + timeout);
            current.await(timeout, unit);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (latchLock) {
            if (latch == current) {
                latch = null;
            }
        }
    }

    /**
     * 保存身份证结果，用于post读取状态
     */
    public void readResult(int code, byte[] data) {
        if (readClient instanceof NfcReadClient) {
            ((NfcReadClient) readClient).removeCallbacks();
        }
        if (code != 0) {
            LogUtils.i("readResult code:" + code);
            IDCardItem item = new IDCardItem(code);
            returnData(item);
        } else if (data != null) {
            if (data[2] != ((byte) 0x90)) {
                LogUtils.w(ByteUtils.formatData(data));
                int maxRetryCount = 3;
                if (readClient instanceof BtReadClient) {
                    maxRetryCount = 2;
                }
                if (retryCount < maxRetryCount) {
                    retryCount++;
                    // While a forwarded command is still running, the retry waits: retError makes
                    // handleDataWithCB or a PREREAD restart reading once the burst ends.
                    if (!flag) {
                        startReading();
                    } else {
                        retError = true;
                    }
                } else {
                    IDCardItem idCardItem = new IDCardItem(data[2]);
                    returnData(idCardItem);
                }

            } else {
                IDCardItem cardItem = new IDCardItem(data);
                if (progress != 100) {
                    updateProgress(100);
                }
                LogUtils.i("");
                lastIDCard = cardItem;
                returnData(cardItem);
            }
        }
    }

    /**
     * Reader type: 1 Bluetooth, 2 NFC, 3 OTG, 4 serial, 5 anything else. A new DeviceInfo is made
     * on each call and starts as KT8000_Timeout. The wait is 500 ms for OTG and 2000 ms otherwise,
     * and parseDeviceInfo sets retCode to 0 on a reply.
     */
    public DeviceInfo getDeviceInfo() {
        byte readerType = 5;
        if (readClient instanceof BtReadClient) {
            readerType = 1;
        } else if (readClient instanceof NfcReadClient) {
            readerType = 2;
        } else if (readClient instanceof OtgReadClient) {
            readerType = 3;
        } else if (readClient instanceof SerialReadClient) {
            readerType = 4;
        }
        mDeviceInfo = new DeviceInfo(readerType);

        int ret = checkConAvailable();
        if (ret != 0) {
            mDeviceInfo.retCode = ret;
            return mDeviceInfo;
        }
        mDeviceInfo.retCode = CardCode.KT8000_Timeout;
        if (readFlag) {
            mDeviceInfo.retCode = CardCode.KT8000_READ_UNFINISHED;
        } else {
            readFlag = true;
            deviceInfoData = null;
            doInBackground(getCommandA(cmd_read_dinfo));
            if (readClient instanceof OtgReadClient) {
                launchLatch(500, TimeUnit.MILLISECONDS);
            } else if (readClient instanceof BtReadClient) {
                launchLatch(2000, TimeUnit.MILLISECONDS);
            } else {
                launchLatch(2000, TimeUnit.MILLISECONDS);
            }
            if (deviceInfoData != null) {
                LogUtils.i("bt receive 0x11 " + ByteUtils.formatData(deviceInfoData));
                parseDeviceInfo(deviceInfoData);
            }

            readFlag = false;
        }
        return mDeviceInfo;
    }



    /**
     * Waits 1200 ms on OTG and 3 seconds otherwise. It returns the status byte as an unsigned
     * value, or KT8000_Timeout when no reply came.
     */
    protected int searchIDCardWithoutNet() {
        commandFlag = 1;
        searchResult = null;
        doInBackground(getCommandA(searchCardCmd));
        if (readClient instanceof OtgReadClient) {
            launchLatch(1200, TimeUnit.MILLISECONDS);
        } else {
            launchLatch(3);
        }
        commandFlag = 0;
        if (Arrays.equals(new byte[]{}, searchResult)) {
            return 0;
        }
        return searchResult != null ? (searchResult[2] & 0xff) : CardCode.KT8000_Timeout;

    }

    /**
     * Waits 1 second on OTG and 3 seconds otherwise, and returns the select status as an unsigned
     * value, or a timeout.
     */
    protected int selectIDCardWithoutNet() {
        commandFlag = 2;
        selectResult = null;
        doInBackground(getCommandA(selectCardCmd));
        if (readClient instanceof OtgReadClient) {
            launchLatch(1);
        } else {
            launchLatch(3);
        }
        commandFlag = 0;
        if (Arrays.equals(new byte[]{}, selectResult)) {
            return 0;
        }
        return selectResult != null ? (selectResult[2] & 0xff) : CardCode.KT8000_Timeout;

    }

    /**
     * retIDCard is preset to a timeout item, so a reply that never arrives returns KT8000_Timeout.
     * Waits 2 seconds on OTG and 5 otherwise.
     */
    protected int readIDCardWithoutNet() {
        commandFlag = 3;
        retIDCard = new IDCardItem(CardCode.KT8000_Timeout);
        doInBackground(getCommandA(cmd_read_with_fp));
        if (readClient instanceof OtgReadClient) {
            launchLatch(2);
        } else {
            launchLatch(5);
        }
        commandFlag = 0;

        return retIDCard.retCode;
    }


    /**
     * A reader answer during a read counts toward progress and is relayed to the server; a null
     * answer is only logged.
     */
    protected synchronized  void onPostExecute(byte[] data) {
        if (data == null) {
            LogUtils.w("");
            return;
        }
        accumulateLength(data);
        sendMsg(data);
    }



    protected synchronized   void sendMsg(byte[] command) {
        sendData(Base64.encodeBytes(command));
    }

    protected void setReadTypeFlag(boolean flag) {
        fastReadFlag = flag;
    }

    protected void setInstance(KaerReadClient client) {
        readClient = client;
    }

    /**
     * Filled by getDeviceInfo and parseDeviceInfo on each call.
     */
    protected DeviceInfo mDeviceInfo;

    /**
     * The reply is text split on '_': the first piece is both deviceType and hardwareVersion, and
     * a second piece becomes softVersion. The id is the last 12 characters of sixteen '0'
     * characters plus the final piece, when that piece has 12 or more characters. So
     * "X_1_ABCDEF123456" gives "ABCDEF123456", and a shorter final piece gives twelve '0'
     * characters. Exceptions are printed.
     */
    protected void parseDeviceInfo(byte[] deviceInfoResult) {

        if (deviceInfoResult == null)
            return;
        try {

            LogUtils.i(new String(deviceInfoResult) + "");
            String data = new String(deviceInfoResult);
            mDeviceInfo.data = data;
            String[] devArr = data.split("_");
            mDeviceInfo.deviceType = devArr[0];
            mDeviceInfo.hardwareVersion = devArr[0];
            if (devArr.length > 1) {
                mDeviceInfo.softVersion = devArr[1];
            }
            mDeviceInfo.retCode = 0;
            StringBuilder sb = new StringBuilder("0000000000000000");

            int index = data.lastIndexOf("_");
            if (index != (data.length() - 1)) {
                String substring = data.substring(index + 1);
                if (substring.length() >= 12) {
                    LogUtils.i("" + substring);
                    sb.append(substring);

                } else {
                    LogUtils.i("" + substring);
                }
            }
            String substring = sb.substring(sb.length() - 12, sb.length());
            mDeviceInfo.id = ByteUtils.getBytes(substring, "UTF-8");

            int index2 = data.indexOf("");
            if (index2 != -1) {
                if (data.indexOf("_", index2) != -1) {
                    mDeviceInfo.softVersion = data.substring(index2, data.indexOf("_", index2));

                } else {
                    mDeviceInfo.softVersion = data.substring(index2);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The return value has three forms: the card number on success, one byte holding the
     * availability error or reader status, or the timeout code. Callers cannot tell a one-byte
     * number from an error.
     */
    public byte[] getDnCode() {
        int ret = checkConAvailable();
        if (ret != 0) {
            return new byte[]{(byte) ret};
        }
        dnResult = null;
        doInBackground(getCommandA(cmd_read_dn));
        if (readClient instanceof OtgReadClient) {
            launchLatch(5);
        } else {
            launchLatch(2);
        }
        if (dnResult != null) {
            return dnResult;
        }
        return new byte[]{CardCode.KT8000_Timeout};
    }

    /**
     * Same result forms as getDnCode, with encrypted card data on success.
     */
    public byte[] getEncryptCardInfo() {
        int ret = checkConAvailable();
        if (ret != 0) {
            return new byte[]{(byte) ret};
        }
        encryptCardResult = null;
        doInBackground(getCommandA(cmd_read_sm4data));
        if (readClient instanceof OtgReadClient) {
            launchLatch(5);
        } else {
            launchLatch(2);
        }
        if (encryptCardResult != null) {
            return encryptCardResult;
        }
        return new byte[]{CardCode.KT8000_Timeout};
    }


    /**
     * Returns the last 24 bytes of the serial reply only when it is longer than 24 bytes; a
     * shorter reply, including a one-byte error status, gives '?'.
     */
    public synchronized byte[] getMCUSerial() {
        int ret = checkConAvailable();
        if (ret != 0) {
            return new byte[]{(byte) ret};
        }
        mcuSerialResult = null;
        doInBackground(getCommandA(cmd_read_serial));
        if (readClient instanceof OtgReadClient) {
            launchLatch(5);
        } else {
            launchLatch(2);
        }
        if (mcuSerialResult != null) {
            if (mcuSerialResult.length > 24) {
                return Arrays.copyOfRange(mcuSerialResult, mcuSerialResult.length - 24, mcuSerialResult.length);
            } else {
                return new byte[]{'?'};
            }
        }
        return new byte[]{CardCode.KT8000_Timeout};
    }

    /**
     * 更新MCU主控密钥
     *
     * @param secret secret
     * @return ret
     */
    public int updateMCUSecret(byte[] secret) {
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        updateSecretResult = CardCode.KT8000_Timeout;
        byte[] cmd = new byte[secret.length + cmd_sm4_update.length];
        System.arraycopy(cmd_sm4_update, 0, cmd, 0, cmd_sm4_update.length);
        System.arraycopy(secret, 0, cmd, cmd_sm4_update.length, secret.length);
        doInBackground(getCommandA(cmd));
        if (readClient instanceof OtgReadClient) {
            launchLatch(5);
        } else {
            launchLatch(2);
        }

        return updateSecretResult;
    }


    /**
     * dbm must be at least as long as the stored reply, which includes the header and status
     * bytes.
     */
    public int getSimCarDbm(byte[] dbm) {
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        dbmResult = null;
        doInBackground(getCommandA(cmd_read_dbm));
        if (readClient instanceof OtgReadClient) {
            launchLatch(5);
        } else {
            launchLatch(2);
        }

        if (dbmResult != null) {
            System.arraycopy(dbmResult, 0, dbm, 0, dbmResult.length);
            return 0;
        }

        return CardCode.KT8000_Timeout;
    }

    /**
     * Waits up to 10 seconds. A one-byte result is a failed status and is returned as a signed
     * value; anything longer is copied whole into outdata, which must be large enough. It sets
     * readFlag but does not check it first.
     */
    public int sendApduCommand(byte[] apdu, byte[] outdata, short[] outlength) {
        LogUtils.i("sendApduCommand begin");
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        if (apdu == null || outdata == null || outlength == null) {
            return -1;
        }
        ret = CardCode.KT8000_Timeout;
        readFlag = true;
        byte[] cmd = new byte[cmd_apdu.length + apdu.length];
        System.arraycopy(cmd_apdu, 0, cmd, 0, cmd_apdu.length);
        System.arraycopy(apdu, 0, cmd, cmd_apdu.length, apdu.length);
        apduResult = null;
        doInBackground(getCommandA(cmd));
        launchLatch(10);
        readFlag = false;
        if (apduResult != null) {
            if (apduResult.length == 1) {
                ret = apduResult[0];
            } else {
                ret = 0;
                System.arraycopy(apduResult, 0, outdata, 0, apduResult.length);
                outlength[0] = (short) apduResult.length;
            }
        }
        LogUtils.i("sendApduCommand end " + ret);
        return ret;
    }

    /**
     * Refuses while busy. Waits 10 seconds on OTG and 5 otherwise, and returns 0, the status byte
     * or KT8000_Timeout.
     */
    public int cardPowerOn() {
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        if (readFlag) {
            return CardCode.KT8000_READ_UNFINISHED;
        }
        readFlag = true;
        powerOnResult = CardCode.KT8000_Timeout;
        byte[] cmd = getCommandA(cmd_power_on);
        LogUtils.i(ByteUtils.formatData(cmd, 100));
        doInBackground(cmd);
        if (readClient instanceof OtgReadClient) {
            launchLatch(10);
        } else {
            launchLatch(5);
        }
        readFlag = false;
        LogUtils.i(powerOnResult + "");
        return powerOnResult;
    }

    public int cardPowerOff() {
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        if (readFlag) {
            return CardCode.KT8000_READ_UNFINISHED;
        }
        readFlag = true;
        powerOffResult = CardCode.KT8000_Timeout;
        byte[] command = getCommandA(cmd_power_off);
        LogUtils.i(ByteUtils.formatData(command, 100));
        doInBackground(command);
        if (readClient instanceof OtgReadClient) {
            launchLatch(10);
        } else {
            launchLatch(5);
        }
        readFlag = false;
        return powerOffResult;
    }


    /**
     * Each IMSI is packed to 9 bytes, so the payload is 9 or 18 bytes. The result is 1 on success,
     * the status byte, the busy code or KT8000_Timeout.
     */
    public int WriteIMSI(byte[] iccid, byte[] iccid2) {
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }

        writeImsiResult = CardCode.KT8000_Timeout;
        if (readFlag) {
            writeImsiResult = CardCode.KT8000_READ_UNFINISHED;
        } else {
            readFlag = true;

            iccid = encodeWriteImsi(iccid);
            byte[] data;
            if (iccid2 != null) {
                iccid2 = encodeWriteImsi(iccid2);
                data = new byte[iccid.length + iccid2.length];
                System.arraycopy(iccid, 0, data, 0, iccid.length);
                System.arraycopy(iccid2, 0, data, iccid.length, iccid2.length);
            } else {
                data = new byte[iccid.length];
                System.arraycopy(iccid, 0, data, 0, iccid.length);
            }
            byte[] cmd = new byte[cmd_write_imsi.length + data.length];
            System.arraycopy(cmd_write_imsi, 0, cmd, 0, cmd_write_imsi.length);
            System.arraycopy(data, 0, cmd, cmd_write_imsi.length, data.length);
            doInBackground(getCommandA(cmd));
            if (readClient instanceof OtgReadClient) {
                launchLatch(10);
            } else {
                launchLatch(5);
            }
            readFlag = false;
        }
        return writeImsiResult;
    }

    /**
     * imsi needs at least 15 ASCII digits. A fixed 8, 0, 9 prefix and the 15 digits are packed in
     * pairs, low digit first: for "460…" the bytes start 0x08, 0x49, 0x06.
     */
    private byte[] encodeWriteImsi(byte[] imsi) {
        byte[] ret = fromAsciiDigits(imsi);

        byte[] value = new byte[18];
        value[0] = 0x08;
        value[1] = 0;
        value[2] = 0x09;
        System.arraycopy(ret, 0, value, 3, 15);
        byte[] cmdData = new byte[value.length / 2];
        for (int i = 0; i < cmdData.length; i++) {
            cmdData[i] = (byte) (value[i * 2] + value[i * 2 + 1] * 16);
        }
        return cmdData;
    }

    private byte[] fromAsciiDigits(byte[] data) {
        byte[] ret = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            ret[i] = (byte) (data[i] - 0x30);
        }
        return ret;
    }

    /**
     * Returns 1 whenever data came back, and result[0] tells whether it was non-blank. Text comes
     * from toAsciiHex with the first three characters skipped; for example, bytes 0x08 0x49 give
     * "8094", and skipping 3 leaves the IMSI starting with '4', the inverse of encodeWriteImsi.
     * Mode 3 also decodes a second IMSI from bytes 9 to 17.
     */
    public int ReadIMSI(byte mode, byte[] result, byte[] imsi, byte[] imsiLen, byte[] imsi2, byte[] imsi2Len) {
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        readImsiResult = CardCode.KT8000_Timeout;
        imsiData = null;
        if (readFlag) {
            readImsiResult = CardCode.KT8000_READ_UNFINISHED;
            return readImsiResult;
        }
        readFlag = true;
        byte[] cmd = new byte[3];
        System.arraycopy(cmd_read_imsi, 0, cmd, 0, cmd_read_imsi.length);
        cmd[2] = mode;
        doInBackground(getCommandA(cmd));
        if (readClient instanceof OtgReadClient) {
            launchLatch(10);
        } else {
            launchLatch(5);
        }
        readFlag = false;
        if (imsiData != null) {
            // 全为0xff表示无数据
            for (int i = 0; i < imsiData.length; i++) {
                if (imsiData[i] != ((byte) 0xff)) {
                    result[0] = 1;
                    break;
                }
                if (i == imsiData.length - 1) {
                    result[0] = 0;
                    return 1;
                }
            }
            byte[] temp = new byte[9];
            System.arraycopy(imsiData, 0, temp, 0, 9);
            byte[] ascii = toAsciiHex(temp);
            imsiLen[0] = 15;
            System.arraycopy(ascii, 3, imsi, 0, imsi.length);
            if (mode == 3) {
                System.arraycopy(imsiData, 9, temp, 0, 9);
                byte[] ascii2 = toAsciiHex(temp);
                imsi2Len[0] = 15;
                System.arraycopy(ascii2, 3, imsi2, 0, imsi2.length);
            }
            return 1;
        }
        return readImsiResult;
    }

    /**
     * A missing reply returns "2" and a busy reader "208". Otherwise the six bytes from offset 6
     * are unpacked low digit first and the first 11 of the 12 digits are joined; a non-0x90 status
     * is returned as decimal text.
     */
    public String readSMSC() {
        int ret = checkConAvailable();
        if (ret != 0) {
            return "" + ret;
        }
        String phone = "2";
        if (readFlag) {
            return "208";
        }
        readFlag = true;
        smscResult = null;
        doInBackground(getCommandA(cmd_read_smsc));
        if (readClient instanceof OtgReadClient) {
            launchLatch(10);
        } else {
            launchLatch(5);
        }
        readFlag = false;

        LogUtils.i("readSMSC readSMSCResult" + ByteUtils.formatData(smscResult, 100));
        if (smscResult != null) {
            if (smscResult[2] == ((byte) 0x90)) {
                try {
                    byte[] data = new byte[6];
                    System.arraycopy(smscResult, 6, data, 0, data.length);
                    byte[] temp = unpackBcd(data);

                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < temp.length - 1; i++) {
                        sb.append(temp[i]);
                    }

                    phone = sb.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                phone = "" + smscResult[2];
            }
        }
        return phone;
    }

    /**
     * Output is fixed at 12 digits, low nibble first, so 0x31 gives 1 then 3; input beyond 6 bytes
     * would not fit.
     */
    private static byte[] unpackBcd(byte[] data) {
        byte[] ret = new byte[12];
        for (int i = 0; i < data.length; i++) {
            ret[i * 2] = (byte) (data[i] & 0x0F);
            ret[i * 2 + 1] = (byte) ((data[i] & 0xF0) >> 4);
        }
        return ret;
    }

    /**
     * Result: 1 on success, the status byte, the busy code or KT8000_Timeout. The call also waits
     * 500 ms before returning in every case except busy.
     */
    public int WriteSMSC(String smsc, byte smscLen) {
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        writeSmscResult = CardCode.KT8000_Timeout;
        if (readFlag) {
            writeSmscResult = CardCode.KT8000_READ_UNFINISHED;
            return writeSmscResult;
        }
        readFlag = true;
        smsc = smsc + "";
        try {
            byte[] data = smsc.getBytes("UTF-8");
            byte[] temp = new byte[data.length];
            // Adjacent characters are swapped, so "13" becomes "31", before encodeSmsc packs them.
            for (int i = 0; i < temp.length; i = i + 2) {
                temp[i] = data[i + 1];
                temp[i + 1] = data[i];
            }
            temp = encodeSmsc(temp);
            byte[] temp2 = {};
            System.arraycopy(temp, 0, temp2, 4, 6);

            byte[] command = new byte[2 + temp2.length];
            System.arraycopy(cmd_write_smsc, 0, command, 0, cmd_write_smsc.length);
            System.arraycopy(temp2, 0, command, cmd_write_smsc.length, temp2.length);
            doInBackground(getCommandA(command));
            if (readClient instanceof OtgReadClient) {
                launchLatch(10);
            } else {
                launchLatch(5);
            }
            readFlag = false;

        } catch (UnsupportedEncodingException | RuntimeException e) {
            // The hidden template temp2 is empty, so copying the number into it throws before
            // anything is sent; the call still answers its code and frees the reader.
            e.printStackTrace();
            readFlag = false;
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return writeSmscResult;
    }

    /**
     * data needs at least 12 bytes. The first five bytes pack two digits each, high first, so
     * '1','3' gives 0x13. The sixth is 0xF0 plus the digit at index 11, and index 10 is not used.
     */
    private static byte[] encodeSmsc(byte[] data) {
        byte[] ret = new byte[6];

        for (int i = 0; i < ret.length; i++) {
            if (i != 5) {
                ret[i] = (byte) ((data[i * 2] - 0x30) * 16 + (data[i * 2 + 1] - 0x30));
            } else {
                ret[i] = (byte) (0xF0 + data[i * 2 + 1] - 0x30);
            }
        }
        return ret;
    }

    public Handler getHanlder() {
        return handler;
    }

    /**
     * commandFlag is set before sending because handleDataWithCA routes this reply only through
     * it. The result is the availability error, 0, the status byte or KT8000_Timeout, and the flag
     * is always reset afterwards.
     */
    public int SDT_GetSAMStatus() {

        commandFlag = 5;
        int ret = checkConAvailable();
        samStatusResult = ret;
        if (ret == 0) {
            samStatusResult = CardCode.KT8000_Timeout;
            byte[] command = getCommandA(cmd_get_sam_status);
            readFlag = true;
            doInBackground(command);
            launchLatch(2);
            readFlag = false;

        }
        commandFlag = 0;
        return samStatusResult;
    }


    /**
     * Routed through commandFlag 4, with the same result forms as SDT_GetSAMStatus.
     */
    public int SDT_ResetSAM() {

        commandFlag = 4;
        int ret = checkConAvailable();
        resetSamResult = ret;
        if (ret == 0) {
            resetSamResult = CardCode.KT8000_Timeout;
            byte[] command = getCommandA(cmd_reset_sam);
            readFlag = true;
            doInBackground(command);
            launchLatch(2);
            readFlag = false;
        }
        commandFlag = 0;
        return resetSamResult;
    }

    /**
     * A null buffer returns KT8000_ParamError. A one-byte reply is returned as a signed status; a
     * longer one is formatted into sdt_samid and returns 0.
     */
    public int SDT_GetSAMIDToStr(char[] sdt_samid) {

        if (sdt_samid == null) {
            return CardCode.KT8000_ParamError;
        }
        int ret = checkConAvailable();
        if (ret == 0) {
            commandFlag = 6;
            samIdResult = null;
            byte[] command = getCommandA(cmd_get_sam_id);
            readFlag = true;
            doInBackground(command);
            launchLatch(2);
            readFlag = false;
            if (samIdResult != null) {
                if (samIdResult.length == 1) {
                    ret = samIdResult[0];
                } else {
                    formatSamId(samIdResult, sdt_samid);
                    ret = 0;
                }
            } else {
                ret = CardCode.KT8000_Timeout;
            }
        }
        commandFlag = 0;
        return ret;
    }

    /**
     * Presetting "2" makes a missing reply return "2"; a busy reader gets "208" and a failed
     * status its decimal text. After a reply longer than 5 characters it waits another 500 ms
     * before returning.
     */
    public String readICCID() {
        int ret = checkConAvailable();
        if (ret != 0) {
            return String.valueOf(ret);
        }
        iccidResult = "2";
        if (readFlag) {
            iccidResult = "208";
            return iccidResult;
        } else {
            readFlag = true;
            doInBackground(getCommandA(cmd_read_iccid));
            if (readClient instanceof OtgReadClient) {
                launchLatch(10);
            } else {
                launchLatch(5);
            }
            readFlag = false;

            if (iccidResult != null && iccidResult.length() > 5) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return iccidResult;
        }
    }

    /**
     * Returns 0 when a card number came back, the status for a one-byte reply, or KT8000_Timeout.
     * The number itself is discarded.
     */
    public int searchCardByDn() {
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        dnResult = null;
        doInBackground(getCommandA(cmd_read_dn_8002));
        if (readClient instanceof OtgReadClient) {
            launchLatch(5);
        } else {
            launchLatch(2);
        }
        if (dnResult != null) {
            if (dnResult.length == 1) {
                return dnResult[0];
            } else {
                return 0;
            }
        }

        return CardCode.KT8000_Timeout;
    }


}
