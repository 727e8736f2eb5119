package com.alipay.android.phone.mobilecommon.dynamicrelease;

import android.content.Context;

/**
 * Keeps the app's process-reclaim state in the "KillProcess" preferences: "killPaused" while a
 * release is being applied, so the app's background processes are not reclaimed, and
 * "needRestart" when a release needs the app restarted to take effect. Killing and restarting are
 * the part of the dynamic-release service outside the program; it reads these values.
 */
public class KillProcess {

    private static final String SP_NAME = "KillProcess";

    private static KillProcess sInstance;

    private final Context context;

    /**
     * Bound to the application of the given context; a new application gets a new instance.
     */
    public static synchronized KillProcess getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.context != appContext) {
            sInstance = new KillProcess(appContext);
        }
        return sInstance;
    }

    private KillProcess(Context context) {
        this.context = context;
    }

    public void pauseKillProcess() {
        // commit, not apply: the flag is on disk before the release goes on, because the reader is
        // outside this program. Its result is not checked.
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("killPaused", true).commit();
    }

    public void resumeKillProcess() {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("killPaused", false).commit();
    }

    /**
     * Static, and it uses the given context as is, without getApplicationContext.
     */
    public static void setNeedRestart(Context context, boolean needRestart) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("needRestart", needRestart).commit();
    }
}
