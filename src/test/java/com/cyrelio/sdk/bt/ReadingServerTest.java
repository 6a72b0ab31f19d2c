/*
 * Points the client's reading-server calls at a loopback port that nothing will answer. Both
 * connectServer overloads, and KT8003 reads configured through setReadParams, answer 7; an accept
 * that times out then shows no connection reached the port. A forwarded reply is also pushed
 * straight into the client's handler, parameter checks are shown to give 8, and a signed KT8000
 * read is shown to drop the Bluetooth link.
 */
package com.cyrelio.sdk.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.cyrelio.websockets.WebSocketClient;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reading server: its URL scheme is a hidden string, so no connection can be made and every
 * path answers 7 (server not connected), or 8 for missing parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingServerTest {
    private final BtReadClient client = BtReadClient.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void disconnect() {
        client.disconnectBt();
    }

    @Test
    public void connectingAndKt8003ReadsAnswerNotConnectedWithoutReachingTheServer() throws Exception {
        // A backlog of 1 on loopback is enough, since no client is expected to connect.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = server.getLocalPort();
            assertEquals(7, client.connectServer(context, "127.0.0.1", port, "acc", "pwd", false));
            assertEquals(7, client.connectServer(context, "ws://127.0.0.1:" + port, "acc", "pwd"));
            // After failing, the client reports its own Disconnect constant.
            assertEquals(client.Disconnect, client.getConnect());
            client.disconnectServer();

            client.setContext(context);
            // The context and read parameters are set before connecting the KT8003, so that its
            // reads have a server to use.
            client.setReadParams("127.0.0.1", port, "acc", "pwd");
            BluetoothDevice kt8003 = ReaderLink.device("KT8003_0002", "00:11:22:33:44:66", BluetoothDevice.BOND_BONDED);
            assertTrue(client.connectBt(kt8003));
            assertEquals(7, client.readCert().retCode);
            assertEquals(7, client.readCertWithSignature(kt8003).retCode);
            assertEquals(7, client.readCertWithSignature("00:11:22:33:44:66").retCode);

            // If anything had connected, accept would return at once instead of timing out after
            // 200 ms.
            server.setSoTimeout(200);
            assertThrows(SocketTimeoutException.class, server::accept);
        }
    }

    @Test
    public void forwardedReplyWithLengthByteFrom0x80IsTakenWhole() {
        client.connectServer(context, "127.0.0.1", 7443, "acc", "pwd", false);
        // Seven leading bytes, then 0x80 more, with byte 6 holding 0x80. As a Java byte that is
        // -128, so the length fits only when read unsigned. The test passes if handling throws
        // nothing.
        byte[] reply = new byte[7 + 0x80];
        reply[6] = (byte) 0x80;
        String json = "{\"cmd\":\"SEND_MESSAGE\",\"msg\":{\"type\":\"\",\"data\":\""
                + java.util.Base64.getEncoder().encodeToString(reply) + "\"}}";
        Handler handler = client.getHanlder();
        handler.handleMessage(handler.obtainMessage(WebSocketClient.MESSAGE, json));
    }

    @Test
    public void missingParametersGive8() {
        // Each call lacks one thing in turn: host, port, account, password.
        assertEquals(8, client.connectServer(context, "", 7443, "acc", "pwd", true));
        assertEquals(8, client.connectServer(context, "127.0.0.1", 0, "acc", "pwd", true));
        assertEquals(8, client.connectServer(context, "127.0.0.1", 7443, "", "pwd", true));
        assertEquals(8, client.connectServer(context, "127.0.0.1", 7443, "acc", null, true));
        assertEquals(8, client.connectServer(context, "", "acc", "pwd"));
        assertEquals(8, client.readCertWithSignature((BluetoothDevice) null).retCode);
        assertEquals(8, client.readCertWithSignature("").retCode);
    }

    @Test
    public void signedKt8000ReadOpensTheNativeReaderAfterReleasingTheLink() {
        BluetoothDevice kt8000 = ReaderLink.device("KT8000_0001", "00:11:22:33:44:55", BluetoothDevice.BOND_BONDED);
        assertTrue(client.connectBt(kt8000));
        // The native library stand-in cannot open a reader.
        assertEquals(0xBA, client.readCertWithSignature(kt8000).retCode);
        assertEquals(0, client.getBtState());
    }
}
