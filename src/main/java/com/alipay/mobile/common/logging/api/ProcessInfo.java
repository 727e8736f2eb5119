package com.alipay.mobile.common.logging.api;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * The running process as the system lists it; the main process bears the package's name.
 */
public class ProcessInfo {

    private final Context context;
    private String processName;

    ProcessInfo(Context context) {
        this.context = context;
    }

    public boolean isMainProcess() {
        return context.getPackageName().equals(getProcessName());
    }

    private synchronized String getProcessName() {
        if (processName == null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
            if (infos != null) {
                for (ActivityManager.RunningAppProcessInfo info : infos) {
                    if (info.pid == Process.myPid()) {
                        processName = info.processName;
                        break;
                    }
                }
            }
        }
        return processName;
    }
}
