/*
 * Registers a patch with the DexImageLoader class through reflection, when that class is on the
 * classpath. checkDexImageSupport loads the class once and caches whether that worked.
 * registerDexImageForDexPatch then builds the set of name patterns passed with the patch and calls
 * the static registration method. Any failure is logged and returns false.
 */
package com.alipay.dexpatch.util;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DPDexImage {

    /**
     * Null means the class has not been looked up yet; after the first lookup it holds the cached
     * result.
     */
    private static Boolean dexImageSupported = null;

    /**
     * Returns the loader's own result, or false when the class is missing or any step throws.
     */
    public static boolean registerDexImageForDexPatch(Context context,
                                                      String patchId,
                                                      String patchVersion,
                                                      String[] patchApps) {

        if (!checkDexImageSupport()) {
            return false;
        }

        try {
            // A HashSet drops repeated entries, so an app name that is already present is sent
            // once.
            Set<String> apps = new HashSet<>();

            if (patchApps != null) {
                Collections.addAll(apps, patchApps);
            }

            // This package prefix is always in the set, even when patchApps is null.
            apps.add("com.alipay.dexpatch.");

            // Falls back to the context itself when it has no application context but is an
            // Application.
            Application app = (Application) context.getApplicationContext();
            if (app == null) {
                if (context instanceof Application) {
                    app = (Application) context;
                } else {
                    DPLogger.i("DexP.DPDexImage", "registerDexImageForDexPatch: cannot find application object, make every Application black");
                }
            }

            // With application class com.x.App the entry is "com.x.App*"; with no application
            // found it is "Application*".
            apps.add(app != null ? app.getClass().getName() + "*" : "Application*");

            Class<?> dexImageLoaderClz = Class.forName("com.alipay.mobile.quinox.deximage.DexImageLoader");
            Method regMethod = DPReflectUtil.findMethod(dexImageLoaderClz, "registerDexImageForDexPatch",
                    new Class[]{Context.class, String.class, String.class, String[].class});

            // The lookup assumes a static method, since invoke gets a null receiver.
            Boolean regok = (Boolean) regMethod.invoke(null, context, patchId, patchVersion, apps.toArray(new String[0]));
            return regok;
        } catch (Throwable e) {
            DPLogger.printStackTrace("DexP.DPDexImage", e, "registerDexImageForDexPatch got error");
        }

        return false;
    }

    private static boolean checkDexImageSupport() {
        if (dexImageSupported != null) {
            return dexImageSupported;
        }

        try {
            Class.forName("com.alipay.mobile.quinox.deximage.DexImageLoader");
            dexImageSupported = true;
        } catch (Throwable e) {
            DPLogger.printStackTrace("DexP.DPDexImage", e, "do not support DexImage");
            dexImageSupported = false;
        }

        return dexImageSupported;
    }

}
