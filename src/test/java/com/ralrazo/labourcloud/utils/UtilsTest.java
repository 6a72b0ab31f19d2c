/*
 * Checks that AESUtils decrypts its own output back to the text, and that it returns an empty
 * string when its key is unusable. It also checks StringUtils.isStrEmpty on null, empty, blank and
 * padded text.
 */
package com.ralrazo.labourcloud.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void aesEncryptThenDecryptGivesTheTextBack() throws Exception {
        String cipher = AESUtils.Encrypt("工号 W7-0012");
        assertNotEquals("", cipher);
        assertNotEquals("工号 W7-0012", cipher);
        assertEquals("工号 W7-0012", AESUtils.Decrypt(cipher));

        // The private static key is swapped by reflection for one too short for AES. Encrypt and
        // Decrypt then give an empty string instead of throwing, and finally restores the key for
        // later tests.
        Field key = AESUtils.class.getDeclaredField("key");
        key.setAccessible(true);
        Object saved = key.get(null);
        try {
            key.set(null, "short");
            assertEquals("", AESUtils.Encrypt("text"));
            assertEquals("", AESUtils.Decrypt(cipher));
        } finally {
            key.set(null, saved);
        }
    }

    @Test
    public void isStrEmpty() {
        assertTrue(StringUtils.isStrEmpty(null));
        assertTrue(StringUtils.isStrEmpty(""));
        // Whitespace-only text counts as empty, while text with spaces around it does not.
        assertTrue(StringUtils.isStrEmpty(" \t "));
        assertFalse(StringUtils.isStrEmpty(" a "));
    }
}
