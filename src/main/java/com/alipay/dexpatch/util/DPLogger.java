package com.alipay.dexpatch.util;

import android.util.Log;

/**
 * Logging of the dex patch framework, written to android.util.Log.
 */
public class DPLogger {

    public static void i(String tag, String msg) {
        // String.valueOf logs a null message as the text "null".
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * A null message still logs the throwable's stack trace.
     */
    public static void printStackTrace(String tag, Throwable thr, String msg) {
        Log.e(tag, msg == null ? "" : msg, thr);
    }
}
