package com.alipay.dexpatch.util;

import java.util.Map;

/**
 * Business monitor reports of the dex patch framework. No report backend is wired in, so each
 * report is written to the log under the "DexP.Monitor" tag.
 */
public class DPMonitor {

    /**
     * Null arguments print as "null".
     */
    public static void mtBizReport(String bizName, String subName, String failCode,
                                   Map<String, String> extParams) {
        StringBuilder sb = new StringBuilder("mtBizReport: biz=").append(bizName)
                .append(", sub=").append(subName)
                .append(", code=").append(failCode);
        // A null map adds nothing; entries appear in the map's iteration order.
        if (extParams != null) {
            for (Map.Entry<String, String> e : extParams.entrySet()) {
                sb.append(", ").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        DPLogger.w("DexP.Monitor", sb.toString());
    }
}
