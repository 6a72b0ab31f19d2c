/*
 * Encodes bitmaps as Base64 JPEG and strips whitespace from strings.
 */
package com.cyrelio.sdk.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 照片转 Base64
 */
public class ImageBase64 {

    /**
     * @return JPEG 照片的 Base64，无照片时为 ""
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is the JPEG maximum, and the output is one Base64 line.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeBytes(out.toByteArray());
    }

    /**
     * 去掉空白与换行
     */
    public static String replaceBlank(String str) {
        // \s covers spaces, tabs, carriage returns and line feeds.
        return str == null ? "" : str.replaceAll("\\s", "");
    }
}
