/*
 * Writes and reads UTF-8 text files; every write goes through one helper that creates missing
 * parent directories and logs IO errors rather than throwing them.
 */
package com.cyrelio.sdk.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志与缓存文件读写
 */
public class FileUtils {

    /**
     * 追加一行到外部存储的 SDK 日志文件
     */
    public static void writeFile(String content) {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads; lines look like "yyyy-MM-dd HH:mm:ss message".
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        File dir = new File(Environment.getExternalStorageDirectory(), "cyrelio");
        write(new File(dir, "sdk_log.txt"), time + " " + content + "\n", true);
    }

    public static void writeFile(String path, String name, String content) {
        // Overwrites the file instead of appending.
        write(new File(path, name), content, false);
    }

    /**
     * @return 文件内容，无法读取时为 ""
     */
    public static String readFile(String path, String name) {
        try {
            return new String(Files.readAllBytes(new File(path, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static void write(File file, String content, boolean append) {
        // The mkdirs result is ignored; if the directory cannot be made, the open below fails and
        // is only logged.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtils.e("write file " + e.getMessage());
        }
    }
}
