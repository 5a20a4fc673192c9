/*
 * Reads UTF-8 text files from the app's assets through a static Context that must be set before
 * the first read.
 */
package com.evsafen.ui.util;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class JieIOTools {

    // The start hands over the app's Context.
    public static Context context;

    // 讀取assets中的文字檔，無法讀取則回傳null
    public static String readAssets(String path) {
        // A missing file or unset Context ends in the catch, which logs and gives null; the stream
        // is closed either way.
        try (InputStream input = context.getAssets().open(path)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            JiePrint.print("無法讀取assets：" + path);
            return null;
        }
    }
}
