package com.alipay.mobile.quinox.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class SystemUtil {

    /**
     * True when this is the main process launched to show the app: the process is in the
     * foreground and the app's own top task shows one of its activities. A process started for a
     * service, a broadcast or a provider has no such task.
     */
    public static boolean isUIEntryLaunch(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo self = null;
        // Can be null. self then stays null and the method returns false.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) {
                    self = info;
                    break;
                }
            }
        }
        String packageName = context.getPackageName();
        // A secondary process's name differs from the package name, so it never counts as the
        // entry launch.
        if (self == null || !packageName.equals(self.processName)
                || self.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return false;
        }
        // Since Android 5.0 this lists only the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        // topActivity can be null. That case returns false.
        ComponentName top = tasks.get(0).topActivity;
        return top != null && packageName.equals(top.getPackageName());
    }
}
