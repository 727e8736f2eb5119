package com.alipay.mobile.common.logging.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Context every log record carries: the product version (the package's version name) and the
 * hot patch in force, whose version, description and bundle version are kept in the "LogContext"
 * preferences across restarts. No log server is reachable from here, so events and uploads are
 * written to android.util.Log as they would be sent.
 */
public class LogContext {

    private static final String TAG = "LogContext";

    private final SharedPreferences sp;
    private String productVersion;

    LogContext(Context context) {
        // MODE_PRIVATE keeps the hot patch record to this app.
        this.sp = context.getSharedPreferences("LogContext", Context.MODE_PRIVATE);
        try {
            productVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package leaves productVersion null; the context is still built.
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getHotpatchVersion() {
        return sp.getString("hotpatchVersion", null);
    }

    public void setHotpatchVersion(String hotpatchVersion) {
        // commit writes before returning, so the value is stored even if a restart follows at
        // once; a null value removes the key.
        sp.edit().putString("hotpatchVersion", hotpatchVersion).commit();
    }

    public String getHotpatchDesc() {
        return sp.getString("hotpatchDesc", null);
    }

    public void setHotpatchDesc(String hotpatchDesc) {
        sp.edit().putString("hotpatchDesc", hotpatchDesc).commit();
    }

    public String getHotpatchBundleVersion() {
        return sp.getString("hotpatchBundleVersion", null);
    }

    public void setHotpatchBundleVersion(String hotpatchBundleVersion) {
        sp.edit().putString("hotpatchBundleVersion", hotpatchBundleVersion).commit();
    }

    public void notifyClientEvent(String event, Object param) {
        Log.i(TAG, "notifyClientEvent(event=" + event + ", param=" + param + ")");
    }

    public void upload(String logType) {
        // The preferences are read on each call, so the latest stored hot patch values are logged.
        Log.i(TAG, "upload(logType=" + logType + "): productVersion=" + productVersion
                + ", hotpatchVersion=" + getHotpatchVersion() + ", hotpatchDesc="
                + getHotpatchDesc() + ", hotpatchBundleVersion=" + getHotpatchBundleVersion());
    }
}
