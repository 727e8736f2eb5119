package com.alipay.dexpatch.util;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.alipay.dexpatch.DexPatchManager;

/**
 * Preparation options set by the dynamic release service, per scene ("launch", "add").
 */
public class DPConfigUtil {

    /**
     * Keys in the DynamicReleaseSG preferences are "delayPrepare_<scene>" (boolean) and
     * "delayMaxTime_<scene>" (long, ms). A missing or malformed value means no delay.
     */
    public static Bundle getPreparePatchConfig(String scene) {
        // Created before reading, so callers get a Bundle even when the preferences fail; absent
        // keys then read as false and 0.
        Bundle bundle = new Bundle();
        try {
            SharedPreferences sp = DPFileUtil.getDynamicReleaseSGPreferences(
                    DexPatchManager.getInstance().getContext());
            bundle.putBoolean("delayPrepare", sp.getBoolean("delayPrepare_" + scene, false));
            bundle.putLong("delayMaxTime", sp.getLong("delayMaxTime_" + scene, 0));
        } catch (Throwable t) {
            DPLogger.printStackTrace("DexP.ConfigUtil", t, "getPreparePatchConfig failed: " + scene);
        }
        return bundle;
    }
}
