package com.alipay.euler.andfix.log;

import android.util.Log;

/**
 * Log of the andfix package, written to android.util.Log: a for info, c for errors.
 */
public class a {

    public static void a(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void c(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
