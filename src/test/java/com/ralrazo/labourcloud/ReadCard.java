package com.ralrazo.labourcloud;

import android.bluetooth.BluetoothDevice;

import com.cyrelio.sdk.bt.ReaderLink;
import com.ralrazo.labourcloud.ui.BluetoothActivity;
import com.ralrazo.labourcloud.ui.BluetoothActivityTest;
import com.ralrazo.labourcloud.ui.IDCardReadActivity;
import com.ralrazo.labourcloud.ui.IDCardReadActivityTest;

import device.BtCardReader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's read command: opens the reader list as the web app does, with a bonded stand-in
 * reader holding the card given as key=value arguments (name, gender, nation, birth, address,
 * number, authority, from, to; reader for the reader's name), taps it, prints the screens and
 * saves the read screen as target/read-card.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadCard {
    /**
     * The order must match the parameters of the Card constructor, since the fields are passed by
     * position.
     */
    private static final String[] KEYS = {"name", "gender", "nation", "birth", "address", "number",
            "authority", "from", "to"};

    public static void main(String[] args) {
        for (String arg : args) {
            // Every argument must contain '='. Without one, indexOf gives -1 and substring throws.
            int eq = arg.indexOf('=');
            // The split is at the first '=', so a value may itself contain '='; for example
            // "name=A" sets card.name to "A".
            System.setProperty("card." + arg.substring(0, eq), arg.substring(eq + 1));
        }
        // JUnit runs the class without arguments, so the values reach the test through system
        // properties.
        Screen.run(ReadCard.class);
    }

    @Test
    public void read() throws Exception {
        String[] f = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            // A key that is not given becomes an empty field.
            f[i] = System.getProperty("card." + KEYS[i], "");
        }
        // The ReaderLink is built for its effect alone; the instance is not kept.
        new ReaderLink(new BtCardReader.Card(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]));
        // The reader name defaults to KT8000_0001. A KT8003 name goes the server way and ends in
        // "服务器未连接".
        BluetoothDevice reader = ReaderLink.device(System.getProperty("card.reader", "KT8000_0001"),
                "00:11:22:33:44:55", BluetoothDevice.BOND_BONDED);

        BluetoothActivity list = BluetoothActivityTest.open(true, reader);
        Screen.print("reader list", list);
        IDCardReadActivity read = IDCardReadActivityTest.tapReader(list).get();
        Screen.print("reading", read);
        // Blocks for up to 30 s until the read screen shows a result.
        IDCardReadActivityTest.result(read);
        Screen.print("read", read);
        Screen.savePng(read, new File("target/read-card.png"));
    }
}
