/*
 * Forwards instant run log calls to android.util.Log; messages go through String.valueOf, so a
 * null message is logged as the text "null" instead of being handed to the platform as null.
 */
package com.alipay.instantrun.log;

/**
 * Logging of the instant run framework, written to android.util.Log.
 */
public class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, Throwable t) {
        android.util.Log.w(tag, t);
    }

    public static void w(String tag, String msg, Throwable t) {
        android.util.Log.w(tag, String.valueOf(msg), t);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable t) {
        // The platform error call needs a message alongside a throwable, so an empty one is
        // passed.
        android.util.Log.e(tag, "", t);
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, String.valueOf(msg), t);
    }
}
