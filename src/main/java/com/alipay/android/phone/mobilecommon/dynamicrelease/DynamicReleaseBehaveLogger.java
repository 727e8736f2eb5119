package com.alipay.android.phone.mobilecommon.dynamicrelease;

import android.util.Log;

import java.util.Map;

/**
 * Writes the behaviour log of releases: one record a stage sequence, with the release versions,
 * whether it concerns the incoming (1) or the outgoing (0) version, and the release's log
 * parameters. A failure record also carries the error.
 */
public class DynamicReleaseBehaveLogger {

    /**
     * Log.i and Log.w of android.util.Log, so records go to logcat under this tag.
     */
    private static final String TAG = "DynamicReleaseBehave";

    public static void writeLog(String bizType, String drVersion, String resVersion, int upgrade,
                                String stages, Map<String, String> params) {
        Log.i(TAG, record(bizType, drVersion, resVersion, upgrade, stages, params));
    }

    public static void writeLog(String bizType, String drVersion, String resVersion, int upgrade,
                                String stages, Throwable e, Map<String, String> params) {
        Log.w(TAG, record(bizType, drVersion, resVersion, upgrade, stages, params), e);
    }

    /**
     * Map.toString renders the parameters, and null fields print as "null". Example: "bizType=b,
     * drVersion=2, resVersion=7, upgrade=1, stages=s, params={id=5, name=n}".
     */
    private static String record(String bizType, String drVersion, String resVersion, int upgrade,
                                 String stages, Map<String, String> params) {
        return "bizType=" + bizType + ", drVersion=" + drVersion + ", resVersion=" + resVersion
                + ", upgrade=" + upgrade + ", stages=" + stages + ", params=" + params;
    }
}
