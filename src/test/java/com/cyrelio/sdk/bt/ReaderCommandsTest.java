package com.cyrelio.sdk.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * BtReadClient's own reader commands. Their replies are framed with a hidden header, so on a
 * connected reader each sends its frame and answers its timeout code.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderCommandsTest {
    private final BtReadClient client = BtReadClient.getInstance();

    @After
    public void disconnect() {
        client.disconnectBt();
    }

    /**
     * Shared with KaerCommandsTest. The link is created before connecting, because ReaderLink
     * waits for the next new socket.
     */
    static ReaderLink connect(BtReadClient client) {
        ReaderLink link = new ReaderLink(ReaderLink.CARD);
        assertTrue(client.connectBt(ReaderLink.device("KT8000_0001", "00:11:22:33:44:55", BluetoothDevice.BOND_BONDED)));
        return link;
    }

    /**
     * The reader heard one frame as getCommandA builds it: 0x69, the length of what follows it
     * (high byte first), the command and its data, and a checksum byte.
     */
    static void assertHeard(ReaderLink link, int... command) {
        byte[] frame = link.heard();
        assertEquals(0x69, frame[0] & 0xff);
        // The length counts everything after the 3-byte prefix. Command 09 01 gives length 3 in a
        // 6-byte frame.
        assertEquals(frame.length - 3, (frame[1] & 0xff) << 8 | frame[2] & 0xff);
        for (int i = 0; i < command.length; i++) {
            assertEquals(command[i], frame[3 + i] & 0xff);
        }
        // The frame holds exactly the command and one checksum byte, with nothing else.
        assertEquals(command.length, frame.length - 4);
    }

    @Test
    public void commandsSendTheirFramesAndAnswerTheirTimeoutCodes() {
        ReaderLink link = connect(client);
        // connectBt asked for the device info already.
        assertHeard(link, 0x09, 0x01);
        assertEquals(2, client.getDeviceInfo().retCode);
        assertHeard(link, 0x09, 0x01);
        // Commands that answer objects give null on timeout.
        assertNull(client.getSAMNo());
        assertHeard(link, 0x12, 0xff);
        // S1 is asked for only once the chip number has been read.
        assertNull(client.getS1());
        assertHeard(link, 0x07, 0x06);
        assertNull(client.getH1());
        assertHeard(link, 0x07, 0x11);
        assertNull(client.getC1());
        assertHeard(link, 0x07, 0x22);
        assertEquals(2, client.getHealthCardNo().retCode);
        assertHeard(link, 0x08, 0x20);
        // closeDevice and sleepDevice answer -1 on timeout, not 2.
        assertEquals(-1, client.closeDevice());
        assertHeard(link, 0x09, 0x05, 0x02);
        assertEquals(-1, client.sleepDevice());
        assertHeard(link, 0x09, 0x07);
        assertEquals(2, client.changePin("1234"));
        assertHeard(link, 0x09, 0x06, '1', '2', '3', '4');

        // checkLCDStatus answers 0, and its frame does not have getCommandA's layout. The frame is
        // read only after a 100 ms wait.
        assertEquals(0, client.checkLCDStatus());
        ReaderLink.sleep(100);
        assertArrayEquals(new byte[]{-91, -91, 0, 95, 0, 1, 1, 45}, link.heard());
    }

    @Test
    public void withNoReaderCommandsAnswerNotConnected() {
        // The PIN must be exactly four digits, or the answer is 8 even with no reader connected.
        for (String pin : Arrays.asList(null, "", "123", "12345", "12a4")) {
            assertEquals(8, client.changePin(pin));
        }
        assertEquals(186, client.changePin("1234"));
        assertEquals(186, client.getDeviceInfo().retCode);
        assertNull(client.getSAMNo());
        assertNull(client.getHealthCardNo());
        assertEquals(-1, client.checkLCDStatus());
        // 101 when idle, and 102 while readFlag is set.
        assertEquals(101, client.checkSignalIntensity());
        client.readFlag = true;
        assertEquals(102, client.checkSignalIntensity());
        client.readFlag = false;
    }
}
