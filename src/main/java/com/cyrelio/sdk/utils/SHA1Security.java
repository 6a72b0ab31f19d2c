/*
 * Hashes the UTF-8 bytes of a string with SHA-1.
 */
package com.cyrelio.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 摘要
 */
public class SHA1Security {

    /**
     * @return 小写十六进制的 SHA-1 摘要
     */
    public static String encode(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(str.getBytes(StandardCharsets.UTF_8));
            // Gives 40 lower-case hex digits, so "abc" yields
            // a9993e364706816aba3e25717850c26c9cd0d89d.
            return ByteUtils.byteToHexString(digest).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            // Returns an empty string if the runtime lacks SHA-1.
            return "";
        }
    }
}
