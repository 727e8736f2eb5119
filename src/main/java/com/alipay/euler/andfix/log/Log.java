package com.alipay.euler.andfix.log;

/**
 * Log of the andfix package, written to android.util.Log.
 */
public class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    /**
     * The throwable is passed on, so its stack trace reaches the log.
     */
    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }
}
