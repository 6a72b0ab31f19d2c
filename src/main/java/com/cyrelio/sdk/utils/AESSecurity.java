/*
 * Encrypts a UTF-8 string with AES and returns Base64 text, or null on any failure.
 */
package com.cyrelio.sdk.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES(ECB/PKCS5Padding) 加密，结果为 Base64
 */
public class AESSecurity {

    /**
     * @return 密文的 Base64，失败为 null
     */
    public static String encrypt(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes must number 16, 24 or 32, or init throws and the method
            // returns null.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.encodeBytes(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LogUtils.e("AES encrypt " + e.getMessage());
            return null;
        }
    }
}
