/*
 * Hands out the app's default SharedPreferences through one shared instance. The holder class, and
 * with it the instance, is initialized on the first getInstance call, and class initialization
 * makes that happen once even across threads.
 */
package com.alipay.mobile.quinox.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferenceUtil {

    private static final class InstanceHolder {
        static final SharedPreferenceUtil instance = new SharedPreferenceUtil();
    }

    public static SharedPreferenceUtil getInstance() {
        return InstanceHolder.instance;
    }

    private SharedPreferenceUtil() {
    }

    /**
     * The app's default preferences, the file the settings screens write.
     */
    public SharedPreferences getDefaultSharedPreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
