package com.cyrelio.sdk.bt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import device.BtCardReader;

import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Test glue: a bonded stand-in reader, put on the next socket that BtReadClient connects.
 */
public class ReaderLink {
    public static final BtCardReader.Card CARD = new BtCardReader.Card("张三", "1", "01", "19900101",
            "北京市东城区景山前街4号", "110101199001010011", "北京市公安局东城分局", "20200101", "20400101");

    /**
     * volatile because the watcher thread sets it and the test thread reads it.
     */
    private volatile BtCardReader reader;

    /**
     * A device as the Bluetooth adapter knows it, with the adapter switched on.
     */
    public static BluetoothDevice device(String name, String mac, int bondState) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is switched on so the client sees Bluetooth as enabled.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /**
     * Waits in the background for BtReadClient's next socket, then switches on a reader holding
     * the card on its two streams.
     */
    public ReaderLink(final BtCardReader.Card card) {
        // The socket held now is remembered, so only a newer one receives the reader.
        final BluetoothSocket previous = BtReadClient.getInstance().socket;
        Thread thread = new Thread(() -> {
            long end = System.currentTimeMillis() + 10000;
            BluetoothSocket socket;
            // After 10 s without a new socket the thread ends and no reader is started.
            while ((socket = BtReadClient.getInstance().socket) == null || socket == previous) {
                if (System.currentTimeMillis() > end) {
                    return;
                }
                sleep(5);
            }
            ShadowBluetoothSocket shadow = shadowOf(socket);
            reader = new BtCardReader(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder(), card);
            reader.start();
        });
        // Daemon, so a thread still waiting does not keep the JVM running after the tests.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * What the reader has heard from the phone since the last call (waits for it to be on).
     */
    public byte[] heard() {
        while (reader == null) {
            sleep(5);
        }
        return reader.heard();
    }

    public void switchOff() {
        // Only valid once the reader has started, because reader is null before that.
        reader.switchOff();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turns the interruption into an unchecked exception so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
