/*
 * Single blocking HTTP helper: it encodes the map as a form body, posts it and reads the whole
 * reply.
 */
package com.cyrelio.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP 表单请求
 */
public class HttpURLConnectionUtil {

    /**
     * 以表单 POST 参数
     * @return 应答内容；应答码非 200 时为 ""，连接失败为 null
     */
    public static String post(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // Pairs are joined in the map's iteration order, so {name: "a b", id: "1"} becomes
            // "name=a+b&id=1"; keys and values must be non-null, since URLEncoder rejects null.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Both timeouts are 10 seconds; a timeout raises an IOException, so the caller gets
            // null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // On a non-200 status the body is not read at all.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    result.write(buffer, 0, n);
                }
                // The reply is decoded as UTF-8, whatever charset the server declares.
                return result.toString("UTF-8");
            }
        } catch (IOException e) {
            LogUtils.e("post " + e.getMessage());
            return null;
        } finally {
            // disconnect runs on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
