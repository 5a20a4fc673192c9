/*
 * Cuts text out between marker strings, throwing IllegalArgumentException when a marker is absent,
 * and URL-encodes text as UTF-8.
 */
package com.evsafen.ui.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class JieStringTools {

    // from之後的文字
    public static String substringAfterFrom(String string, String from) {
        // ("a=1;b=2", "=") gives "1;b=2".
        return string.substring(indexOf(string, from, 0) + from.length());
    }

    // from之後、下一個to之前的文字
    public static String substringAfterFromTo(String string, String from, String to) {
        String after = substringAfterFrom(string, from);
        // ("a=1;b=2", "=", ";") gives "1"; to is searched only after from.
        return after.substring(0, indexOf(after, to, 0));
    }

    // 從from本身起、到下一個to之前的文字
    public static String substringFromTo(String string, String from, String to) {
        String rest = string.substring(indexOf(string, from, 0));
        // to is searched after the from text itself, so the two may be equal: ("<b>x<b>", "<b>",
        // "<b>") gives "<b>x".
        return rest.substring(0, indexOf(rest, to, from.length()));
    }

    public static String encodeURL(String string) {
        try {
            // Every Java platform supports UTF-8, so the catch is not expected to run.
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A marker that is absent throws, so callers can treat missing text as an error.
     */
    private static int indexOf(String string, String marker, int fromIndex) {
        int index = string.indexOf(marker, fromIndex);
        if (index < 0) {
            throw new IllegalArgumentException("找不到：" + marker);
        }
        return index;
    }
}
