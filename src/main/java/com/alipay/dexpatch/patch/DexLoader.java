package com.alipay.dexpatch.patch;

import android.app.Application;
import android.os.Build;

import com.alipay.dexpatch.SystemClassLoaderAdder;
import com.alipay.dexpatch.nat.DPNative;
import com.alipay.dexpatch.util.DPLogger;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.util.List;

/**
 * Loads prepared patch dex into the app's own PathClassLoader, ahead of the app's dex.
 */
public class DexLoader {

    private static final String TAG = "DexP.DexLoader";

    /**
     * On API 24 to 27 the ART JIT is stopped while the dex elements change and resumed after;
     * before API 21 Dalvik's class resolution is hooked first, so classes already resolved
     * against the old dex do not fail verification. Returns false when the app's loader is not a
     * PathClassLoader or the install fails.
     */
    public static boolean loadDPJars(Application application, List<File> dexFiles, String workspace,
                                     String odexDirName, boolean enableDexImage) {
        // Any class loader other than PathClassLoader is refused before the JIT or Dalvik is
        // touched.
        ClassLoader classLoader = application.getClassLoader();
        if (!(classLoader instanceof PathClassLoader)) {
            DPLogger.e(TAG, "loadDPJars: not a PathClassLoader: " + classLoader);
            return false;
        }
        if (dexFiles == null || dexFiles.isEmpty()) {
            DPLogger.e(TAG, "loadDPJars: no dex files");
            return false;
        }
        // Computed once so the finally block resumes the JIT exactly when it was stopped here.
        boolean stopJit = Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 27;
        // The hook goes in before any dex is added; its result is only logged, so a failed hook
        // does not stop the install.
        if (Build.VERSION.SDK_INT < 21) {
            DPLogger.i(TAG, "loadDPJars: hook dalvik resolve class: " + DPNative.tryHookDalvikResolveClass());
        }
        if (stopJit) {
            DPLogger.i(TAG, "loadDPJars: stop jit: " + DPNative.tryStopArtJit());
        }
        // Any Throwable from the install reads as a failed load rather than reaching the caller.
        try {
            SystemClassLoaderAdder.installDexes(application, (PathClassLoader) classLoader,
                    new File(workspace, odexDirName), dexFiles, enableDexImage, true);
            DPLogger.i(TAG, "loadDPJars: installed " + dexFiles);
            return true;
        } catch (Throwable t) {
            DPLogger.printStackTrace(TAG, t, "loadDPJars: install failed");
            return false;
        } finally {
            // Resumed in finally so a failed install does not leave the JIT stopped.
            if (stopJit) {
                DPLogger.i(TAG, "loadDPJars: resume jit: " + DPNative.tryResumeArtJit());
            }
        }
    }
}
