package com.alipay.dexpatch.util;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Probes of the device and the running VM. Hidden platform classes (SystemProperties, VMRuntime)
 * are reached by reflection; a failed probe reads as an empty value.
 */
public class DPSystemUtil {

    private static final String TAG = "DexP.SystemUtil";

    private static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            String value = (String) DPReflectUtil.findMethod(clazz, "get", new Class[]{String.class})
                    .invoke(null, key);
            // Never returns null, so callers such as isAOC can call methods on the result.
            return value == null ? "" : value;
        } catch (Throwable t) {
            DPLogger.printStackTrace(TAG, t, "getSystemProperty failed: " + key);
            return "";
        }
    }

    private static Object invokeVMRuntime(String name, Class<?>[] types, Object... args) throws Exception {
        Class<?> clazz = Class.forName("dalvik.system.VMRuntime");
        return DPReflectUtil.findMethod(clazz, name, types).invoke(null, args);
    }

    private static String getPrimaryAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        // SUPPORTED_ABIS lists ABIs by preference, so its first entry is the primary one.
        return abis != null && abis.length > 0 ? abis[0] : Build.CPU_ABI;
    }

    /**
     * ART reports a VM version of 2.0.0 or later; Dalvik reports 1.x.
     */
    public static boolean isVmArt() {
        String version = System.getProperty("java.vm.version");
        if (TextUtils.isEmpty(version)) {
            return false;
        }
        try {
            // Only the major number counts: "2.1.0" gives 2 (ART), "1.6.0" gives 1 (Dalvik); a
            // value that does not parse reads as Dalvik.
            int dot = version.indexOf('.');
            return Integer.parseInt(dot < 0 ? version : version.substring(0, dot)) >= 2;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Dalvik running in its JIT execution mode.
     */
    public static boolean isVmJit() {
        // ART is ruled out first, so the property is only read on Dalvik.
        return !isVmArt() && "int:jit".equals(getSystemProperty("dalvik.vm.execution-mode"));
    }

    /**
     * Samsung devices on Android 5.0.
     */
    public static boolean isSamsung50() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT == 21;
    }

    /**
     * ART switched on as the preview runtime of Android 4.4 (before API 21).
     */
    public static boolean isDalvikArt() {
        return Build.VERSION.SDK_INT < 21 && isVmArt();
    }

    public static boolean isYunOS() {
        String vmName = System.getProperty("java.vm.name");
        return !TextUtils.isEmpty(getSystemProperty("ro.yunos.version"))
                || (vmName != null && vmName.toLowerCase(Locale.US).contains("lemur"));
    }

    /**
     * YunOS whose VM library is its ahead-of-time compiling runtime.
     */
    public static boolean isAOC() {
        // Both properties missing give an empty string, so the check is false.
        String vmLib = getSystemProperty("persist.sys.dalvik.vm.lib");
        if (TextUtils.isEmpty(vmLib)) {
            vmLib = getSystemProperty("persist.sys.dalvik.vm.lib.2");
        }
        return vmLib.toLowerCase(Locale.US).contains("aoc");
    }

    public static boolean isX86CPU() {
        String abi = getPrimaryAbi();
        return abi != null && abi.toLowerCase(Locale.US).contains("x86");
    }

    public static boolean is64Bit() {
        try {
            // When reflection fails, any 64-bit ABI on the device counts, which says true for a
            // 32-bit process on a 64-bit device.
            return (Boolean) invokeVMRuntime("is64BitInstructionSet", new Class[]{String.class},
                    getCurrentInstructionSet());
        } catch (Throwable t) {
            DPLogger.printStackTrace(TAG, t, "is64Bit failed");
            return Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0;
        }
    }

    /**
     * The name the system gave this process: public on API 28+, read from ActivityThread before.
     * Null when it is not known yet.
     */
    public static String getProcessName() {
        // Application.getProcessName exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        try {
            return (String) DPReflectUtil.findMethod(Class.forName("android.app.ActivityThread"),
                    "currentProcessName", new Class[0]).invoke(null);
        } catch (Throwable t) {
            DPLogger.printStackTrace(TAG, t, "getProcessName failed");
            return null;
        }
    }

    public static boolean isAfterAndroidO() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /**
     * The instruction set of this process as the VM reports it; when it reports none, the one of
     * the primary ABI.
     */
    public static String getCurrentInstructionSet() throws Exception {
        String isa = (String) invokeVMRuntime("getCurrentInstructionSet", new Class[0]);
        if (TextUtils.isEmpty(isa)) {
            isa = (String) invokeVMRuntime("getInstructionSet", new Class[]{String.class},
                    getPrimaryAbi());
        }
        return isa;
    }

    /**
     * Identifies the runtime that compiled the optimized files: VM version, VM library and
     * instruction set.
     */
    public static String getRuntimeEnv() {
        String isa;
        try {
            isa = getCurrentInstructionSet();
        } catch (Throwable t) {
            DPLogger.printStackTrace(TAG, t, "getRuntimeEnv: no instruction set");
            isa = "";
        }
        // A VM version of 2.1.0 with no lib property and no instruction set gives "2.1.0||".
        return System.getProperty("java.vm.version") + "|"
                + getSystemProperty("persist.sys.dalvik.vm.lib.2") + "|" + isa;
    }

    public static boolean isRuntimeEnvChange(String storedRuntimeEnv) {
        // Any difference, including a null stored value, counts as a change.
        return !getRuntimeEnv().equals(storedRuntimeEnv);
    }

    /**
     * A system update changes the build fingerprint.
     */
    public static boolean isSystemOTA(String storedFingerprint) {
        // Two nulls are equal; a null stored value against a real fingerprint counts as an update.
        return !TextUtils.equals(Build.FINGERPRINT, storedFingerprint);
    }
}
