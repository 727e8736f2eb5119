package com.alipay.instantrun.util;

import android.app.Application;
import android.os.Build;

import com.alipay.instantrun.log.Log;

/**
 * Facts about the running process.
 */
public class SystemUtil {
    private static final String TAG = "IR.SystemUtil";

    /**
     * The name the system gave this process, read from the process's own ActivityThread (public
     * on API 28+, by reflection before). Null when it is not known yet.
     */
    public static String getProcessName() {
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (String) activityThread.getMethod("currentProcessName").invoke(null);
        } catch (Throwable t) {
            Log.e(TAG, "getProcessName failed", t);
            return null;
        }
    }
}
