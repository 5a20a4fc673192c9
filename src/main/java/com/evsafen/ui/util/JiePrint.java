/*
 * Logs debug text to the Android log under the one tag JiePrint.
 */
package com.evsafen.ui.util;

import android.util.Log;

public class JiePrint {

    public static void print(String text) {
        Log.d("JiePrint", text);
    }
}
