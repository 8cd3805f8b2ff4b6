/*
 * Writes network log lines to logcat at info level, prefixed with the caller's tag.
 */
package com.dianping.sdk.pike;

import android.util.Log;

public class PikeLogger {

    private static final String TAG = "Pike";

    public static void netLog(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
    }
}
