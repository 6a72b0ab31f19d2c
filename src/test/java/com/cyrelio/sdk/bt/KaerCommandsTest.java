/*
 * Connects the singleton client through ReaderCommandsTest.connect and, for each card, SIM, SAM
 * and MCU command, checks both its return value and, via assertHeard, the exact frame the reader
 * received. Each assertHeard drains what was heard, so the checks must follow the calls in order.
 * The second test runs with no reader and expects 186 from every command, in that command's own
 * return type: a one-byte array, an int or a string.
 */
package com.cyrelio.sdk.bt;

import static com.cyrelio.sdk.bt.ReaderCommandsTest.assertHeard;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * KaerReadClient's card, SIM, SAM and MCU commands, through the Bluetooth client. Their replies
 * are framed with a hidden header, so on a connected reader each sends its frame and answers its
 * timeout code.
 */
@RunWith(RobolectricTestRunner.class)
public class KaerCommandsTest {
    /**
     * The timeout code 2, as the array-returning commands give it.
     */
    private static final byte[] TIMEOUT = {2};
    private final BtReadClient client = BtReadClient.getInstance();

    @After
    public void disconnect() {
        client.disconnectBt();
    }

    @Test
    public void commandsSendTheirFramesAndAnswerTheirTimeoutCodes() {
        ReaderLink link = ReaderCommandsTest.connect(client);
        // connectBt has already asked for the device info. Draining that frame first keeps it out
        // of the next check.
        assertHeard(link, 0x09, 0x01);

        assertArrayEquals(TIMEOUT, client.getDnCode());
        assertHeard(link, 0x06, 0x01);
        assertEquals(2, client.searchCardByDn());
        assertHeard(link, 0x06, 0x05);
        assertArrayEquals(TIMEOUT, client.getEncryptCardInfo());
        assertHeard(link, 0x0a, 0x10);
        assertArrayEquals(TIMEOUT, client.getMCUSerial());
        assertHeard(link, 0x09, 0x0c);
        assertEquals(2, client.updateMCUSecret(new byte[]{1, 2, 3}));
        assertHeard(link, 0x0a, 0x05, 1, 2, 3);
        assertEquals(2, client.getSimCarDbm(new byte[8]));
        assertHeard(link, 0x09, 0x0e);
        // The APDU bytes 0x00 and 0xA4 are sent straight after the command bytes 0x08 0x10.
        assertEquals(2, client.sendApduCommand(new byte[]{0, (byte) 0xA4}, new byte[64], new short[1]));
        assertHeard(link, 0x08, 0x10, 0x00, 0xA4);
        assertEquals(2, client.cardPowerOn());
        assertHeard(link, 0x08, 0x02);
        assertEquals(2, client.cardPowerOff());
        assertHeard(link, 0x08, 0x04);
        assertEquals("2", client.readICCID());
        assertHeard(link, 0x08, 0x01);
        assertEquals(2, client.ReadIMSI((byte) 1, new byte[1], new byte[15], new byte[1], new byte[15], new byte[1]));
        assertHeard(link, 0x08, 0x61, 0x01);
        assertEquals(2, client.WriteIMSI("460001234567890".getBytes(), null));
        // The IMSI goes out as length 8, then a first byte pairing digit 4 with a low nibble of 9,
        // then digit pairs low nibble first: 6,0 gives 0x06, 1,2 gives 0x21, and the last 9,0
        // gives 0x09.
        assertHeard(link, 0x08, 0x62, 0x08, 0x49, 0x06, 0x00, 0x21, 0x43, 0x65, 0x87, 0x09);
        assertEquals("2", client.readSMSC());
        assertHeard(link, 0x08, 0x64);
        // The message centre number goes into a hidden template, so nothing is sent.
        assertEquals(2, client.WriteSMSC("8613800200500F", (byte) 14));
        assertEquals(0, link.heard().length);
        assertEquals(2, client.SDT_GetSAMStatus());
        assertHeard(link, 0x11, 0xff);
        assertEquals(2, client.SDT_ResetSAM());
        assertHeard(link, 0x10, 0xff);
        assertEquals(2, client.SDT_GetSAMIDToStr(new char[64]));
        assertHeard(link, 0x12, 0xff);
    }

    @Test
    public void withNoReaderCommandsAnswerNotConnected() {
        byte[] notConnected = {(byte) 186};
        assertArrayEquals(notConnected, client.getDnCode());
        assertArrayEquals(notConnected, client.getEncryptCardInfo());
        assertArrayEquals(notConnected, client.getMCUSerial());
        assertEquals(186, client.searchCardByDn());
        assertEquals(186, client.updateMCUSecret(new byte[]{1}));
        assertEquals(186, client.getSimCarDbm(new byte[8]));
        assertEquals(186, client.sendApduCommand(new byte[]{0}, new byte[64], new short[1]));
        assertEquals(186, client.cardPowerOn());
        assertEquals(186, client.cardPowerOff());
        assertEquals("186", client.readICCID());
        assertEquals("186", client.readSMSC());
        assertEquals(186, client.ReadIMSI((byte) 1, null, null, null, null, null));
        assertEquals(186, client.WriteIMSI(null, null));
        assertEquals(186, client.WriteSMSC("", (byte) 0));
        assertEquals(186, client.SDT_GetSAMStatus());
        assertEquals(186, client.SDT_ResetSAM());
        assertEquals(186, client.SDT_GetSAMIDToStr(new char[64]));
        // A null buffer gives 8 even with no reader, so the argument is checked before the
        // connection.
        assertEquals(8, client.SDT_GetSAMIDToStr(null));
    }
}
