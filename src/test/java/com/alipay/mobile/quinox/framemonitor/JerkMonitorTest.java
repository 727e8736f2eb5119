package com.alipay.mobile.quinox.framemonitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

/**
 * The start runs with no task of the app, so it is no UI-entry launch and reads no preference;
 * the test then puts the app's activity on top of its task, as a launch from the home screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class JerkMonitorTest {
    /**
     * The broadcast that ends the watch.
     */
    static final Intent RESUME = new Intent("com.alipay.mobile.framework.ACTIVITY_RESUME");

    @Test
    public void uiEntryWithPreferenceOnWatchesFramesUntilActivityResume() {
        Application app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // Before the watch starts, nothing receives the resume.
        assertFalse(broadcasts.sendBroadcast(RESUME));
        // commit writes at once, so the monitor sees the value when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_quinox_jerk_monitor", true).commit();
        enterUi(app);

        JerkMonitor.getInstance().startJerkWatch2(app);
        assertTrue(stallIsLogged());

        // true means a receiver exists; the idle lets it stop the watcher, after which the
        // receiver is gone as well.
        assertTrue(broadcasts.sendBroadcast(RESUME));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stallIsLogged());
        assertFalse(broadcasts.sendBroadcast(RESUME));
    }

    static void enterUi(Application app) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The app's launcher activity on top of the task is what counts as a UI entry.
        task.topActivity = new ComponentName(app, "com.alipay.mobile.quinox.LauncherActivity");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // vsync at its own pace instead of at once, so a watcher that re-posts every frame ends
        ShadowChoreographer.setPaused(true);
    }

    /** Draws a frame, stalls the main thread for half a second, draws again: was a drop logged? */
    static boolean stallIsLogged() {
        // 20 ms lets the paused choreographer deliver one frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ShadowLog.clear();
        // The clock moves 500 ms with the looper stopped, so the next frame sees the gap as
        // dropped frames.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FrameWatcher")) {
            if (item.msg.startsWith("dropped")) {
                return true;
            }
        }
        return false;
    }
}
