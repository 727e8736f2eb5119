/*
 * Forwards error messages to android.util.Log.e, keeping the caller's tag.
 */
package com.alipay.mobile.quinox.log;

public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
