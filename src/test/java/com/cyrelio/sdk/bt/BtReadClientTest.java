/*
 * Drives the singleton BtReadClient against Robolectric's Bluetooth shadows, with ReaderLink
 * attaching an emulated reader to the next socket the client opens. setUp gives the client the
 * application context and records each connect or disconnect report in connectResults; tearDown
 * disconnects and clears the listener. Because getInstance returns the same client every time,
 * every test depends on that teardown to start at state 0. The signing tests also start a JDK
 * HttpServer on loopback that serves the secret key.
 */
package com.cyrelio.sdk.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.utils.CardCode;
import com.sun.net.httpserver.HttpServer;

import device.BtCardReader;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BtReadClientTest {
    private static final String MAC = "00:11:22:33:44:55";

    private BtReadClient client;
    /**
     * Synchronized because reports can arrive from the client's read thread or a background
     * connect, not only from the test thread.
     */
    private final List<Boolean> connectResults = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    @Before
    public void setUp() {
        client = BtReadClient.getInstance();
        client.setContext(RuntimeEnvironment.getApplication());
        client.setBluetoothListener(connectResults::add);
    }

    @After
    public void tearDown() {
        // Without this the next test would find the shared client still connected.
        client.disconnectBt();
        client.setBluetoothListener(null);
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Registers a bonded device with the adapter switched on. connectBt(MAC) in the first test
     * finds it by address, which is why the return value is ignored there.
     */
    private BluetoothDevice kt8000() {
        return ReaderLink.device("KT8000_0001", MAC, BluetoothDevice.BOND_BONDED);
    }

    private static void assertCard(IDCardItem item) {
        assertEquals(1, item.retCode);
        assertEquals("张三", item.partyName);
        assertEquals("男", item.gender);
        assertEquals("汉", item.nation);
        assertEquals("19900101", item.bornDay);
        assertEquals("北京市东城区景山前街4号", item.certAddress);
        assertEquals("110101199001010011", item.certNumber);
        assertEquals("北京市公安局东城分局", item.certOrg);
        assertEquals("20200101", item.effDate);
        assertEquals("20400101", item.expDate);
    }

    @Test
    public void connectStartsReadThreadTellsListenerAndDisconnectEndsIt() {
        kt8000();
        assertTrue(client.connectBt(MAC));
        assertEquals(2, client.getBtState());
        assertTrue(client.readThread.isAlive());
        assertEquals(Collections.singletonList(true), connectResults);

        assertTrue(client.disconnectBt());
        assertEquals(0, client.getBtState());
        // A second disconnect answers false and adds no second false report, so the list holds
        // exactly true then false.
        assertFalse(client.disconnectBt());
        assertEquals(Arrays.asList(true, false), connectResults);
    }

    @Test
    public void connectTaskConnectsInBackgroundAndHandsSocketOn() throws Exception {
        new BtConnectTask(client, kt8000()).execute();
        long end = System.currentTimeMillis() + 5000;
        // The task connects in the background. Idling the main looper lets its posted result run,
        // and the wait gives up after five seconds.
        while (client.getBtState() != 2 && System.currentTimeMillis() < end) {
            ReaderLink.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, client.getBtState());
        assertTrue(client.readThread.isAlive());
        assertEquals(Collections.singletonList(true), connectResults);
    }

    @Test
    public void readCertReadsTheCardFromAKt8000Reader() {
        // The link must be made before connectBt, so that it records the old socket and waits for
        // the new one.
        new ReaderLink(ReaderLink.CARD);
        assertTrue(client.connectBt(kt8000()));
        assertCard(client.readCert());
    }

    @Test
    public void brokenLinkIsNoticedByTheReadThread() {
        ReaderLink link = new ReaderLink(ReaderLink.CARD);
        assertTrue(client.connectBt(kt8000()));
        assertEquals(1, client.readCert().retCode);

        link.switchOff();
        long end = System.currentTimeMillis() + 10000;
        // Switching the reader off must be noticed by the read thread on its own, which sets the
        // state to 0, reports false, records the broken-link code and clears the socket. The wait
        // allows up to ten seconds.
        while (client.getBtState() != 0 && System.currentTimeMillis() < end) {
            ReaderLink.sleep(20);
        }
        assertEquals(0, client.getBtState());
        assertEquals(Arrays.asList(true, false), connectResults);
        assertEquals(CardCode.KT8000_BTH_Broken, client.retIDCard.retCode);
        assertNull(client.socket);
    }

    @Test
    public void readErrors() {
        // Not connected.
        kt8000();
        assertEquals(186, client.readCert().retCode);
        // A reader of no known kind.
        client.connectBt(ReaderLink.device("KT9999", "00:11:22:33:44:66", BluetoothDevice.BOND_BONDED));
        // 163 (0xA3) is the unsupported-device code; both readCert overloads give it for the name
        // KT9999.
        assertEquals(163, client.readCert().retCode);
        assertEquals(163, client.readCert(1).retCode);
    }

    @Test
    public void unicomFrameWithBadChecksumGives16() {
        byte[] frame = BtCardReader.replyFrame(ReaderLink.CARD);
        byte[] header = Arrays.copyOf(frame, 11);
        byte[] body = Arrays.copyOfRange(frame, 11, frame.length);

        client.handleDataWithUnicom(header, body, body.length);
        assertEquals(1, client.retIDCard.retCode);

        // Flipping one bit of a body byte breaks the checksum, turning the result from 1 into 16.
        body[30] ^= 1;
        client.handleDataWithUnicom(header, body, body.length);
        assertEquals(16, client.retIDCard.retCode);
    }

    @Test
    public void readCertWithSignFetchesKeyReadsAndSigns() throws Exception {
        String baseUrl = startKeyServer("{\"secretKey\":\"k3y\"}");
        new ReaderLink(ReaderLink.CARD);
        assertTrue(client.connectBt(kt8000()));

        IDCardItem item = client.readCertWithSign(
                "{\"appId\":\"app1\",\"baseUrl\":\"" + baseUrl + "\",\"restPath\":\"/key\"}");
        assertCard(item);
        // The expected signature is the lower-case SHA-1 hex of "1", the birth date, the ID
        // number, the start date and the served key, concatenated in that order.
        String expected = sha1("1" + "19900101" + "110101199001010011" + "20200101" + "k3y");
        assertEquals(expected, item.sha1Sign);
    }

    @Test
    public void readCertWithSignErrors() throws Exception {
        String baseUrl = startKeyServer("{\"other\":1}");
        // Text that is not JSON gives 8, and so does JSON without restPath. A key reply without
        // secretKey gives 51.
        assertEquals(8, client.readCertWithSign("not json").retCode);
        assertEquals(8, client.readCertWithSign("{\"appId\":\"app1\",\"baseUrl\":\"" + baseUrl + "\"}").retCode);
        assertEquals(51, client.readCertWithSign(
                "{\"appId\":\"app1\",\"baseUrl\":\"" + baseUrl + "\",\"restPath\":\"/key\"}").retCode);
    }

    private String startKeyServer(final String reply) throws Exception {
        // Port 0 picks any free port, and the returned base URL carries the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/key", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
