/*
 * Hex and charset helpers for logging and encoding byte data.
 */
package com.cyrelio.sdk.utils;

import java.io.UnsupportedEncodingException;

/**
 * 字节数据格式化
 */
public class ByteUtils {

    /**
     * 以空格分隔的十六进制显示
     */
    public static String formatData(byte[] data) {
        return formatData(data, data == null ? 0 : data.length);
    }

    /**
     * 以空格分隔的十六进制显示，至多 max 个字节
     */
    public static String formatData(byte[] data, int max) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        // Example: bytes 0A FF 01 with max 2 print "0A FF ..."; when nothing is cut, the trim
        // drops the trailing space.
        int n = Math.min(max, data.length);
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X ", data[i] & 0xff));
        }
        if (n < data.length) {
            sb.append("...");
        }
        return sb.toString().trim();
    }

    public static String byteToHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // No separators and upper case, so bytes 0A FF become "0AFF".
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] getBytes(String str, String charsetName) {
        try {
            return str.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default charset instead of
            // failing.
            return str.getBytes();
        }
    }
}
