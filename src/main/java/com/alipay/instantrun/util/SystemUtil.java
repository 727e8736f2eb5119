package com.alipay.instantrun.util;

import com.alipay.dexpatch.util.DPSystemUtil;

/**
 * Facts about the running process.
 */
public class SystemUtil {

    public static String getProcessName() {
        // Same source as ProcessInfo.isMainProcess, so both agree on the process name.
        return DPSystemUtil.getProcessName();
    }
}
