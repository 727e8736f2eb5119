/*
 * Static wrappers, one per log level, that pass tag, message and throwable to android.util.Log
 * unchanged.
 */
package com.alipay.mobile.quinox.utils;

import android.util.Log;

/**
 * Trace log of the quinox framework, written to android.util.Log.
 */
public class TraceLogger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    /**
     * The stack trace becomes the whole message, since this overload takes no text of its own.
     */
    public static void e(String tag, Throwable t) {
        Log.e(tag, Log.getStackTraceString(t));
    }
}
