/*
 * Formats and parses dates with SimpleDateFormat, making a new formatter for each call, and
 * measures seconds from now to a date.
 */
package com.evsafen.ui.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JieDateTools {

    public static String getTodayString() {
        return getTodayString("yyyy-MM-dd HH:mm:ss");
    }

    public static String getTodayString(String format) {
        return getTodayString(format, Locale.getDefault());
    }

    public static String getTodayString(String format, Locale locale) {
        // SimpleDateFormat is not thread-safe, so a fresh one per call lets these run from any
        // thread.
        return new SimpleDateFormat(format, locale).format(new Date());
    }

    public static String getStringFromDate(Date date, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    /**
     * Text that does not fit the format throws IllegalArgumentException.
     */
    public static Date getDateFromString(String text, String format) {
        try {
            return new SimpleDateFormat(format, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // 距今的秒數，已過去則為負數
    public static int timeIntervalSinceNowSecond(Date date) {
        // Integer division truncates toward zero: 1.9 s ahead gives 1, and 1.9 s past gives -1, so
        // only whole seconds past are negative.
        return (int) ((date.getTime() - System.currentTimeMillis()) / 1000);
    }
}
