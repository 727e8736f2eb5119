/*
 * Guards three native JIT switches behind a one-time attempt to load the jitdealer library and a
 * device check run on every call. Each public method first calls loadLibrary, then
 * isDeviceSupported, and only reaches a native method if the library actually loaded. If the load
 * fails, the failure is logged and every later call returns false or does nothing. All entry
 * points are static synchronized, so they share the class lock with loadLibrary.
 */
package com.alipay.jitdealer;

import android.os.Build;

import com.alipay.dexpatch.util.DPSystemUtil;
import com.alipay.euler.andfix.log.Log;

public class JitDealer {
    /**
     * Becomes true only after System.loadLibrary returns without throwing. Every native call is
     * gated on it.
     */
    private static boolean libraryLoaded = false;
    /**
     * Cleared before the load is tried, so a failed load is never retried in this process.
     */
    private static boolean initPending = true;
    private static boolean jitCompileDisabled;

    private static synchronized void loadLibrary() {
        if (!initPending)
            return;
        // Cleared ahead of the try, so even a throwing load counts as the single attempt.
        initPending = false;
        try {
            System.loadLibrary("jitdealer");
            libraryLoaded = true;
            Log.i("JitDealer", "load jitdealer.so success!");
        } catch (Throwable t) {
            Log.e("JitDealer", "load jitdealer.so got error!", t);
        }
    }

    private static boolean isDeviceSupported() {
        // Only API levels 24 through 27 inclusive pass. For example, 23 and 28 both return false
        // here.
        if (Build.VERSION.SDK_INT < 24 || Build.VERSION.SDK_INT > 27) {
            Log.i("JitDealer", "checkSupport apiLevel not support, false!");
            return false;
        }
        if (DPSystemUtil.isX86CPU()) {
            Log.i("JitDealer", "checkSupport isX86, false!");
            return false;
        }
        if (DPSystemUtil.isYunOS() && !DPSystemUtil.isAOC()) {
            Log.i("JitDealer", "checkSupport isYunOS but not AOC, false!");
            return false;
        }
        Log.i("JitDealer", "checkSupport true!");
        return true;
    }

    /**
     * 在支持的设备上通过native层切换jit
     *
     * @param restored 传给native层的开关
     * @return native调用结果，不支持或库未加载时返回false
     */
    public static synchronized boolean toggleJitRef(boolean restored) {
        loadLibrary();
        // The device check runs before the loaded flag, so an unsupported device returns false
        // even when the library is present.
        if (!isDeviceSupported()) return false;
        if (libraryLoaded) {
            return native_toggleJitRef(Build.VERSION.SDK_INT, restored);
        }
        return false;
    }

    /**
     * 在支持的设备上通过native层设置是否使用jit编译
     *
     * @param useJit 传给native层的开关
     * @return native调用结果，不支持或库未加载时返回false
     */
    public static synchronized boolean setUseJitCompilation(boolean useJit) {
        loadLibrary();
        if (!isDeviceSupported()) return false;
        if (libraryLoaded) {
            return native_setUseJitCompilation(Build.VERSION.SDK_INT, useJit);
        }
        return false;
    }

    /**
     * 禁用掉jit编译，只执行一次
     */
    public static synchronized void disableJitCompileMethod() {
        loadLibrary();
        if (!isDeviceSupported()) return;
        // This flag is set before the native call and regardless of libraryLoaded. After the first
        // supported call, every later call returns here, even if the library never loaded.
        if (jitCompileDisabled) return;
        jitCompileDisabled = true;
        if (libraryLoaded) {
            native_disableJitCompileMethod();
        }
    }

    private static native boolean native_toggleJitRef(int version, boolean restored);

    private static native boolean native_setUseJitCompilation(int version, boolean on);

    private static native void native_disableJitCompileMethod();
}
