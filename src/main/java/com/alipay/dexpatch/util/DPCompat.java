/*
 * Decides once per process whether the runtime can use DexPatch and caches the answer. isSupported
 * runs checkSupportive on its first call only, and checkSupportive turns four DPSystemUtil probes
 * into one flag. It logs each blocking probe and reports it as its own numbered DP_UNSUPPORTED
 * event.
 */
package com.alipay.dexpatch.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Compatibility information of DexPatch related System.
 */
public class DPCompat {
    /**
     * Keeps its default of false until checkSupportive sets it, so the answer is false if the
     * probes throw.
     */
    private static boolean supported;
    /**
     * Set before the check runs, so a failed check is never retried.
     */
    private static AtomicBoolean checkedFlag = new AtomicBoolean(false);

    private static void checkSupportive() {
        try {
            boolean isVmJit = DPSystemUtil.isVmJit();
            boolean isSamsung50 = DPSystemUtil.isSamsung50();
            boolean isDalvikArt = DPSystemUtil.isDalvikArt();
            // The fourth flag holds only when isYunOS is true and isAOC is false.
            boolean isLemur = DPSystemUtil.isYunOS() && !DPSystemUtil.isAOC();

            // Any one true flag makes the runtime unsupported.
            if (isVmJit || isSamsung50 || isDalvikArt || isLemur) {
                String logStr = "<init>: Check no support: isVmJit=" + isVmJit
                    + " isSamsung50=" + isSamsung50
                    + " isDalvikArt=" + isDalvikArt
                    + " isLemur=" + isLemur;

                DPLogger.w("DexP.Compat", logStr);

                supported = false;
                DPLogger.i("DexP.Compat", "<init>: mSupported=false");

                // These checks are independent, so two true flags send two reports, such as "0"
                // and "2".
                if (isVmJit) {
                    DPMonitor.mtBizReport("BIZ_DEXPATCH", "DP_UNSUPPORTED", "0", null);
                }

                if (isSamsung50) {
                    DPMonitor.mtBizReport("BIZ_DEXPATCH", "DP_UNSUPPORTED", "1", null);
                }

                if (isDalvikArt) {
                    DPMonitor.mtBizReport("BIZ_DEXPATCH", "DP_UNSUPPORTED", "2", null);
                }

                if (isLemur) {
                    DPMonitor.mtBizReport("BIZ_DEXPATCH", "DP_UNSUPPORTED", "3", null);
                }
            } else {
                supported = true;
            }
        } catch (Throwable thr) {
            DPLogger.printStackTrace("DexP.Compat", thr, "checkSupportive failed");
        }
    }

    /**
     * Checks support once and returns the cached result.
     */
    public static synchronized boolean isSupported() {
        // The method is synchronized, so a second caller waits for the first check to finish
        // before reading supported.
        if (checkedFlag.compareAndSet(false, true)) {
            checkSupportive();
        }

        return supported;
    }
}
