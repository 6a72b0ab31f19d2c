/*
 * Lenient getters over JSONObject that return a default instead of throwing.
 */
package com.cyrelio.sdk.utils;

import org.json.JSONObject;

/**
 * JSON 取值，缺少的键返回默认值
 */
public class CommonUtil {

    /**
     * @return 键对应的字符串，缺少或为 null 时返回 null
     */
    public static String GetJsonStringValue(JSONObject json, String key) {
        // isNull is true for an absent key or JSON null; other values come back as text, so a
        // number 5 gives "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    public static int GetJsonIntValue(JSONObject json, String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    public static long GetJsonLongValue(JSONObject json, String key, long defaultValue) {
        return json.optLong(key, defaultValue);
    }
}
