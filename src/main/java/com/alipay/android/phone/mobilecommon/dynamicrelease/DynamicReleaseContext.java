package com.alipay.android.phone.mobilecommon.dynamicrelease;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alipay.android.phone.mobilecommon.dynamicrelease.aidl.DynamicReleaseEntity;
import com.alipay.android.phone.mobilecommon.dynamicrelease.aidl.DynamicReleaseProcessResult;
import com.alipay.mobile.common.logging.api.LoggerFactory;

import java.util.List;

/**
 * The app's side of the dynamic-release service: keeps, per business type, the release version
 * in force and its quick-rollback value in the "DynamicReleaseResult" preferences, under the type
 * name and the type name plus "_quickRollback".
 */
public class DynamicReleaseContext {

    private static final String SP_NAME = "DynamicReleaseResult";

    private static DynamicReleaseContext sInstance;

    private final Context context;

    /**
     * Bound to the application of the given context; a new application gets a new instance.
     */
    public static synchronized DynamicReleaseContext getInstance(Context context) {
        // Only the application context is held, so a static instance does not keep an activity
        // alive.
        Context appContext = context.getApplicationContext();
        // Identity comparison: another Application object replaces the singleton.
        if (sInstance == null || sInstance.context != appContext) {
            sInstance = new DynamicReleaseContext(appContext);
        }
        return sInstance;
    }

    private DynamicReleaseContext(Context context) {
        this.context = context;
    }

    /**
     * A deleted release drops the record when it is the version recorded; an updated release
     * becomes the version in force.
     */
    public synchronized void handleResult(String bizType, List<DynamicReleaseEntity> deleted,
                                          List<DynamicReleaseEntity> updated,
                                          DynamicReleaseProcessResult result) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (deleted != null) {
            for (DynamicReleaseEntity de : deleted) {
                // Compares with the committed value, not with removals already queued in this
                // editor. A delete for a version that is not recorded leaves the record alone.
                // TextUtils.equals accepts nulls.
                if (TextUtils.equals(sp.getString(bizType, null), de.getDynamicReleaseVersion())) {
                    editor.remove(bizType).remove(bizType + "_quickRollback");
                }
            }
        }
        if (updated != null) {
            // Puts run after the removals and overwrite the same keys, so the last entry of
            // updated is the one in force, even when deleted named it too.
            for (DynamicReleaseEntity de : updated) {
                editor.putString(bizType, de.getDynamicReleaseVersion())
                        .putInt(bizType + "_quickRollback", de.getQuickRollback());
            }
        }
        // commit writes synchronously, so the read in the log line below sees the new value.
        editor.commit();
        LoggerFactory.getTraceLogger().debug("DynamicRelease", "handleResult(bizType=" + bizType
                + ", result=" + result + "): in force " + sp.getString(bizType, null));
    }
}
