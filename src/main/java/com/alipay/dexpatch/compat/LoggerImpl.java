package com.alipay.dexpatch.compat;

import android.util.Log;

/**
 * Trace logging of the host-side hooks. The level is an android.util.Log priority; values
 * outside VERBOSE..ASSERT are clamped into that range.
 */
public class LoggerImpl {

    public static void trace(int level, String tag, String msg) {
        // Clamped to 2..7 (VERBOSE..ASSERT). Example: 0 becomes 2 and 9 becomes 7. A null msg
        // prints as "null".
        int priority = Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level));
        Log.println(priority, tag, String.valueOf(msg));
    }
}
