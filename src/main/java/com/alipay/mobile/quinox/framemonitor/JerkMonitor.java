/*
 * Runs a process-wide FrameWatcher from launch until the first activity-resume broadcast, but only
 * for a UI-entry launch with the enable_quinox_jerk_monitor preference set. startJerkWatch2 starts
 * the watcher and registers an ActivityResumeReceiver with the local broadcast manager. When the
 * resume action arrives, the receiver calls stopJerkWatch2, which stops the watcher and
 * unregisters the receiver. Every change to started, frameWatcher and activityReceiver runs on the
 * main thread through runOnMainThread, so no locking is needed. The enabled flag is read from
 * preferences once, so start must run with a context before stop can act.
 */
package com.alipay.mobile.quinox.framemonitor;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alipay.mobile.quinox.application.LauncherApplicationWrapper;
import com.alipay.mobile.quinox.utils.SharedPreferenceUtil;
import com.alipay.mobile.quinox.utils.SystemUtil;
import com.alipay.mobile.quinox.utils.TraceLogger;

public final class JerkMonitor {
    private ActivityResumeReceiver activityReceiver = null;
    private Boolean enabled = null;
    private FrameWatcher frameWatcher;
    private boolean started = false;

    /**
     * Gives LocalBroadcastManager a context whose getApplicationContext returns the Application
     * itself, since the manager keeps whatever that call returns.
     */
    static final class AppContextWrapper extends ContextWrapper {
        private Application application;

        static AppContextWrapper wrap(Context context) {
            // Follows getApplicationContext until it reaches an Application; if the chain ends in
            // null, wrap throws IllegalStateException instead of registering without an
            // Application.
            Context app = context;
            while (app != null && !(app instanceof Application)) {
                app = app.getApplicationContext();
            }
            if (app == null) {
                throw new IllegalStateException("context is not application: " + context);
            }
            return new AppContextWrapper((Application) app);
        }

        private AppContextWrapper(Application base) {
            super(base);
            this.application = base;
        }

        @Override
        public final Context getApplicationContext() {
            return this.application;
        }
    }

    private static final class ActivityResumeReceiver extends BroadcastReceiver {
        private ActivityResumeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            TraceLogger.i("JerkHandler", "received broadcast: " + action);
            if ("com.alipay.mobile.framework.ACTIVITY_RESUME".equals(action)) {
                JerkMonitor.getInstance().stopJerkWatch2(context);
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static final class InstanceHolder {
        static final JerkMonitor instance = new JerkMonitor();
    }

    public static JerkMonitor getInstance() {
        return InstanceHolder.instance;
    }

    private JerkMonitor() {
    }

    public final void startJerkWatch2(final Context context) {
        TraceLogger.d("JerkHandler", "startJerkWatch() called with: context = [" + context + "]");
        // Both checks run on the caller's thread; the enabled check also caches the preference,
        // read through this context.
        if (!SystemUtil.isUIEntryLaunch(context)) {
            TraceLogger.d("JerkHandler", "not ui entry");
        } else if (!isJerkMonitorEnabled(context)) {
            TraceLogger.d("JerkHandler", "startJerk: not enableJerkMonitor");
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    if (!JerkMonitor.this.isJerkMonitorEnabled(context)) {
                        return;
                    }
                    // A second start before a stop is ignored, so the watcher and receiver are set
                    // up at most once per start/stop cycle.
                    if (JerkMonitor.this.started) {
                        TraceLogger.w("JerkHandler", "already started");
                        return;
                    }
                    // The watcher is created lazily and discarded on stop, so each start after a
                    // stop gets a fresh FrameWatcher.
                    if (JerkMonitor.this.frameWatcher == null) {
                        JerkMonitor.this.frameWatcher = new FrameWatcher();
                    }
                    JerkMonitor.this.frameWatcher.start();
                    if (JerkMonitor.this.activityReceiver == null) {
                        JerkMonitor.this.activityReceiver = new ActivityResumeReceiver();
                        IntentFilter filter = new IntentFilter("com.alipay.mobile.framework.ACTIVITY_RESUME");
                        LocalBroadcastManager.getInstance(AppContextWrapper.wrap(context)).registerReceiver(JerkMonitor.this.activityReceiver, filter);
                    }
                    JerkMonitor.this.started = true;
                }
            });
        }
    }

    public final void stopJerkWatch2(Context context) {
        TraceLogger.d("JerkHandler", "stopJerkWatch() called");
        if (!SystemUtil.isUIEntryLaunch(context)) {
            return;
        }
        // Passes null, so this reports enabled only if an earlier start already cached the
        // preference; otherwise stop does nothing.
        if (!isJerkMonitorEnabled(null)) {
            TraceLogger.d("JerkHandler", "stopJerk: not enableJerkMonitor");
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    if (!JerkMonitor.this.isJerkMonitorEnabled(null)) {
                        return;
                    }
                    if (!JerkMonitor.this.started) {
                        TraceLogger.i("JerkHandler", "already stopped");
                        return;
                    }
                    // Clearing these fields lets a later start create a new watcher and register a
                    // new receiver.
                    if (JerkMonitor.this.frameWatcher != null) {
                        JerkMonitor.this.frameWatcher.stop();
                        JerkMonitor.this.frameWatcher = null;
                    }
                    if (JerkMonitor.this.activityReceiver != null) {
                        // the manager instance already exists from registration, so no context is needed
                        LocalBroadcastManager.getInstance(null).unregisterReceiver(JerkMonitor.this.activityReceiver);
                        JerkMonitor.this.activityReceiver = null;
                    }
                    JerkMonitor.this.started = false;
                }
            });
        }
    }

    /**
     * The result is cached in enabled on the first call with a non-null context and never reread,
     * so a preference change takes effect only in a new process; a null context before then
     * returns false without caching.
     */
    private boolean isJerkMonitorEnabled(Context context) {
        if (this.enabled == null) {
            if (context == null) {
                return false;
            }
            this.enabled = SharedPreferenceUtil.getInstance().getDefaultSharedPreference(context).getBoolean("enable_quinox_jerk_monitor", false);
            TraceLogger.i("JerkHandler", "jerk monitor enabled = " + this.enabled);
        }
        return this.enabled;
    }

    /**
     * Runs inline when already on the main looper's thread; otherwise it posts to the launcher's
     * main handler, so a posted start or stop happens after the call returns.
     */
    private static void runOnMainThread(Runnable runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            LauncherApplicationWrapper.getInstance().getMainHandler().post(runnable);
        }
    }
}
