/*
 * Loads a native library and wraps three guarded native operations: a class-resolution hook that
 * is tried once, and a paired stop and resume of the ART JIT. Each public method first makes sure
 * a library load has been attempted. It then records its attempt and outcome in volatile flags
 * while holding the class lock. A successful stop clears the resume flags, and a successful resume
 * clears the stop flags, so the two can alternate. The JIT calls act only on SDK levels 24 to 27
 * and report success on other levels.
 */
package com.alipay.dexpatch.nat;

import android.content.Context;
import android.os.Build;

import com.alipay.dexpatch.DexPatchManager;
import com.alipay.dexpatch.util.DPLogger;
import com.alipay.dexpatch.util.DPSystemUtil;

import java.io.File;

public class DPNative {
    /**
     * Each attempted flag limits its operation to one native call until it is reset. The paired
     * result flag is what repeat calls return.
     */
    private static volatile boolean libraryLoadAttempted;
    private static volatile boolean libraryLoaded;
    private static volatile boolean hookAttempted;
    private static volatile boolean hookSucceeded;
    private static volatile boolean artJitStopAttempted;
    private static volatile boolean artJitStopped;
    private static volatile boolean artJitResumeAttempted;
    private static volatile boolean artJitResumed;

    /**
     * Only the first call tries to load. It loads by name from the app's normal library path
     * first, then falls back to a file in the app-private plugins_lib directory. On x86 the name
     * becomes "dexpatch_x86", so the fallback file is libdexpatch_x86.so.
     */
    private static synchronized void loadNativeLibrary() {
        if (libraryLoadAttempted) {
            return;
        }
        libraryLoadAttempted = true;
        String soName = "dexpatch";
        if (DPSystemUtil.isX86CPU()) {
            soName = soName + "_x86";
        }
        try {
            System.loadLibrary(soName);
            libraryLoaded = true;
            return;
        } catch (Throwable ex) {
            DPLogger.printStackTrace("DexP.Native", ex, "load libdexpatch.so 1 failed");
        }
        try {
            DexPatchManager manager = DexPatchManager.getInstance();
            File binDir = manager.getContext().getDir("plugins_lib", Context.MODE_PRIVATE);
            File target = new File(binDir.getAbsolutePath(), "lib" + soName + ".so");
            System.load(target.getAbsolutePath());
            libraryLoaded = true;
        } catch (Throwable ex) {
            DPLogger.printStackTrace("DexP.Native", ex, "load libdexpatch.so 2 failed");
        }
    }

    /**
     * Both JIT calls receive the current SDK level and report whether the native step succeeded.
     */
    private static native boolean stopArtJit(int sdkInt);

    private static native boolean resumeArtJit(int sdkInt);


    /**
     * A return of 0 means success; any other value is treated as failure.
     */
    private static native int hookDvmResolveClass();

    public static synchronized boolean tryHookDalvikResolveClass() {
        loadNativeLibrary();
        if (!libraryLoaded) {
            DPLogger.w("DexP.Native", "tryStopArtJit: so not loaded");
        }

        // The hook is tried once per process, and later calls return the first result even if it
        // was false. If the library did not load, the native call throws, the error is caught, and
        // the result stays false.
        if (hookAttempted) {
            return hookSucceeded;
        }
        hookAttempted = true;

        // On x86 no hook is tried and false is returned from now on, because hookAttempted is
        // already set.
        if (DPSystemUtil.isX86CPU()) {
            return hookSucceeded;
        }

        try {
            hookSucceeded = (hookDvmResolveClass() == 0);
        } catch (Throwable ex) {
            DPLogger.printStackTrace("DexP.Native", ex, "hookDvmResolveClass failed");
        }
        return hookSucceeded;
    }

    public static synchronized boolean tryResumeArtJit() {
        loadNativeLibrary();
        if (!libraryLoaded) {
            DPLogger.w("DexP.Native", "tryResumeArtJit: so not loaded");
            return false;
        }
        // Outside SDK levels 24 to 27 this returns true without touching any flags.
        if (!(Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 27)) {
            DPLogger.w("DexP.Native", "tryResumeArtJit: no need");
            return true;
        }

        // Once a resume has been attempted, later calls return the cached result until a
        // successful stop resets the flags.
        if (artJitResumeAttempted) {
            return artJitResumed;
        }

        // The flag is set before the native call, so an exception also counts as an attempt. Later
        // calls then get false until a stop succeeds.
        artJitResumeAttempted = true;
        try {
            artJitResumed = resumeArtJit(Build.VERSION.SDK_INT);
            DPLogger.w("DexP.Native", "tryResumeArtJit: " + artJitResumed);
            if (artJitResumed) {
                // Clearing the stop flags lets the next tryStopArtJit call reach native code
                // again.
                artJitStopped = false;
                artJitStopAttempted = false;
            }
            return artJitResumed;
        } catch (Throwable ex) {
            DPLogger.printStackTrace("DexP.Native", ex, "tryResumeArtJit error");
            return false;
        }
    }

    public static synchronized boolean tryStopArtJit() {
        loadNativeLibrary();
        if (!libraryLoaded) {
            DPLogger.w("DexP.Native", "tryStopArtJit: so not loaded");
            return false;
        }
        if (!(Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 27)) {
            DPLogger.w("DexP.Native", "tryStopArtJit: no need");
            return true;
        }

        if (artJitStopAttempted) {
            return artJitStopped;
        }

        // The flag is set first, as in tryResumeArtJit, so a failed or throwing stop is not
        // retried until a resume succeeds.
        artJitStopAttempted = true;
        try {
            artJitStopped = stopArtJit(Build.VERSION.SDK_INT);
            DPLogger.w("DexP.Native", "tryStopArtJit: " + artJitStopped);
            if (artJitStopped) {
                // Clearing the resume flags lets the next tryResumeArtJit call reach native code
                // again.
                artJitResumed = false;
                artJitResumeAttempted = false;
            }
            return artJitStopped;
        } catch (Throwable ex) {
            DPLogger.printStackTrace("DexP.Native", ex, "tryStopArtJit error");
            return false;
        }
    }
}
