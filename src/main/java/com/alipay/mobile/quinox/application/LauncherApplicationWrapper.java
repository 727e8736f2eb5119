package com.alipay.mobile.quinox.application;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the running Application for code that has no context of its own. init is called by the
 * start and replaces any earlier instance.
 */
public class LauncherApplicationWrapper {
    /**
     * Null until init has run.
     */
    private static LauncherApplicationWrapper sInstance;

    private final Application application;
    private final Handler mainHandler;

    /**
     * Synchronized with getInstance, so a reader sees either the earlier instance or the new one
     * fully built.
     */
    public static synchronized void init(Application application) {
        sInstance = new LauncherApplicationWrapper(application);
    }

    public static synchronized LauncherApplicationWrapper getInstance() {
        return sInstance;
    }

    private LauncherApplicationWrapper(Application application) {
        this.application = application;
        // The handler uses the main looper whatever thread calls init.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public Application getApplication() {
        return this.application;
    }

    /**
     * A handler on the main looper, for work that must run on the UI thread.
     */
    public Handler getMainHandler() {
        return this.mainHandler;
    }
}
