package com.cyrelio.sdk.nativepackage;

/**
 * Stand-in for the reader's native library, which can't be had here. It holds no card data:
 * opening a reader always fails with 0xBA (Bluetooth not connected), so no read goes further.
 */
public class KTIDCard {

    public static int openIDCard(int mode, String mac, String password) {
        return 0xBA;
    }

    public static int getIDCardVersion(byte[] version) {
        return 1;
    }

    public static void setRandomKey(String key) {
    }

    public static int getIdCardInfo(byte[] text, byte[] photo, byte[] sign) {
        return 1;
    }

    public static int closeIDCard() {
        return 0;
    }
}
