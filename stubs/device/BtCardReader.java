package device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a Bluetooth ID card reader (a device): plain Java over the two streams of a
 * Bluetooth socket. It holds the card it is given, and answers the Unicom read request
 * (command 0A 04) with a Unicom frame carrying that card; it answers nothing else.
 *
 * Frame: 8 x 0x55, a reserved byte, the body length (low byte first), then the body:
 * [0] reserved, [1..2] command, [3] device status, [4..10] reserved, [11..12] reserved,
 * [13] card status 0x90, [14..15] text length, [16..17] photo length, [18..19] fingerprint
 * length (high byte first), the 256-byte UCS-2LE text, the photo, and last an XOR checksum
 * of every byte after the 8 x 0x55.
 */
public class BtCardReader {
    private static final int HEAD_LEN = 8;
    private static final int PHOTO_LEN = 1024;
    /** Widths, in characters, of the fields of the card's text. */
    private static final int[] WIDTHS = {15, 1, 2, 8, 35, 18, 15, 8, 8, 18};

    private final InputStream fromPhone;
    private final OutputStream toPhone;
    private final Card card;
    private volatile boolean on = true;
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();

    /**
     * A resident ID card: the fields in the order of the card's text.
     */
    public static class Card {
        final String[] fields;

        public Card(String name, String genderCode, String nationCode, String birth, String address,
                    String number, String authority, String validFrom, String validTo) {
            fields = new String[]{name, genderCode, nationCode, birth, address, number, authority,
                    validFrom, validTo, ""};
        }
    }

    public BtCardReader(InputStream fromPhone, OutputStream toPhone, Card card) {
        this.fromPhone = fromPhone;
        this.toPhone = toPhone;
        this.card = card;
    }

    /**
     * Switches the reader on: it answers on a thread of its own until switched off.
     */
    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "bt-card-reader");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Switches the reader off: its end of the link goes dead.
     */
    public void switchOff() {
        on = false;
    }

    private void serve() {
        try {
            int heads = 0;
            int b;
            while ((b = read()) != -1) {
                heads = b == 0x55 ? heads + 1 : 0;
                if (heads == HEAD_LEN) {
                    heads = 0;
                    byte[] header = readFully(3);
                    byte[] body = readFully((header[1] & 0xff) | (header[2] & 0xff) << 8);
                    if (body.length > 2 && body[1] == 0x0A && body[2] == 0x04) {
                        toPhone.write(replyFrame(card));
                        toPhone.flush();
                    }
                }
            }
        } catch (IOException e) {
            on = false;
        }
    }

    /**
     * One byte from the phone, waiting for it while the reader is on; -1 once it is off.
     */
    private int read() throws IOException {
        while (fromPhone.available() == 0) {
            if (!on) {
                return -1;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        int b = fromPhone.read();
        synchronized (heard) {
            heard.write(b);
        }
        return b;
    }

    /**
     * What the phone has sent since the last call.
     */
    public byte[] heard() {
        synchronized (heard) {
            byte[] bytes = heard.toByteArray();
            heard.reset();
            return bytes;
        }
    }

    private byte[] readFully(int length) throws IOException {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            int b = read();
            if (b == -1) {
                throw new IOException("switched off");
            }
            data[i] = (byte) b;
        }
        return data;
    }

    /**
     * The Unicom frame that answers a read request with the card.
     */
    public static byte[] replyFrame(Card card) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[]{0, 0x0A, 0x04, 0}, 0, 4);
        body.write(new byte[9], 0, 9);
        body.write(0x90);
        body.write(new byte[]{1, 0, PHOTO_LEN >> 8, PHOTO_LEN & 0xff, 0, 0}, 0, 6);
        byte[] text = text(card);
        body.write(text, 0, text.length);
        body.write(new byte[PHOTO_LEN], 0, PHOTO_LEN);
        int bodyLen = body.size() + 1;

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int i = 0; i < HEAD_LEN; i++) {
            frame.write(0x55);
        }
        frame.write(new byte[]{0, (byte) bodyLen, (byte) (bodyLen >> 8)}, 0, 3);
        byte[] bodyBytes = body.toByteArray();
        frame.write(bodyBytes, 0, bodyBytes.length);
        byte[] bytes = frame.toByteArray();
        byte sum = 0;
        for (int i = HEAD_LEN; i < bytes.length; i++) {
            sum ^= bytes[i];
        }
        frame.write(sum);
        return frame.toByteArray();
    }

    private static byte[] text(Card card) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < WIDTHS.length; i++) {
            StringBuilder field = new StringBuilder(card.fields[i]);
            while (field.length() < WIDTHS[i]) {
                field.append(' ');
            }
            text.append(field, 0, WIDTHS[i]);
        }
        return text.toString().getBytes(StandardCharsets.UTF_16LE);
    }
}
