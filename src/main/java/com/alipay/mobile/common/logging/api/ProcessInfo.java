package com.alipay.mobile.common.logging.api;

import android.content.Context;

import com.alipay.dexpatch.util.DPSystemUtil;

/**
 * The running process; the main process bears the package's name.
 */
public class ProcessInfo {

    private final Context context;

    ProcessInfo(Context context) {
        this.context = context;
    }

    public boolean isMainProcess() {
        // Exact match: "pkg:push" is not main, and a null process name gives false.
        return context.getPackageName().equals(DPSystemUtil.getProcessName());
    }
}
