/*
 * Adapts the patch engine to its host app by answering its questions about class loaders, dex
 * paths and processes, and by passing patch events to host classes reached through reflection.
 * Restart requests and success reports that arrive before the host is ready are parked in static
 * flags. setOuterEnvInited replays them once, so the host must call it after its own setup. The
 * reflective calls catch Throwable and log it, so a missing host class gives a skipped action or a
 * null or false result instead of an exception.
 */
package com.alipay.dexpatch.compat;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.dexpatch.DexPatchContext;
import com.alipay.dexpatch.DexPatchManager;
import com.alipay.dexpatch.SystemClassLoaderAdder;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContextImpl implements DexPatchContext {
    /**
     * Set only by setOuterEnvInited and never cleared. Until it is set, restart and
     * success-monitor requests only raise the matching pending flag.
     */
    private static boolean outerEnvInited;
    private static boolean pendingPatchMonitor;
    private static boolean pendingKillProcesses;
    /**
     * Cached by getProcessName after the first lookup that succeeds; a null result is not kept, so
     * later calls retry.
     */
    private static String processName;

    /**
     * Resolved lazily on the first getOriginDexFilePath call and reused after that.
     */
    private Class bridgeClass;

    /**
     * Each pending flag is cleared before its action runs, so a deferred action is replayed once.
     * The restart request is replayed before the success report.
     */
    public static void setOuterEnvInited() {
        outerEnvInited = true;
        if (pendingKillProcesses) {
            pendingKillProcesses = false;
            requestProcessRestart();
        }
        if (pendingPatchMonitor) {
            pendingPatchMonitor = false;
            monitorPatchSuccess();
        }
    }

    /**
     * Hands off to the manager to begin patch preparation; no state in this class changes.
     */
    public static void setOuterFrameworkInited() {
        DexPatchManager.getInstance().trigPreparePatch();
    }

    @Override
    public int getClassLoaderType(String bundleName) {
        // Only the exact name "host" maps to loader type 0. Any other name, including null, maps
        // to type 1.
        if ("host".equals(bundleName)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public String getOriginDexFilePath(String originDexFileName) {
        if (bridgeClass == null) {
            try {
                bridgeClass = Class.forName("com.alipay.dexpatch.compat.DexPatchBridge");
            } catch (Throwable ex) {
                LoggerImpl.trace(4, "DexP.ContextImpl", Log.getStackTraceString(ex));
            }
        }
        // The bridge method is looked up again on every call and invoked as a static method. Any
        // reflective failure is logged and gives null.
        try {
            Method m = bridgeClass.getDeclaredMethod("getBundleDexFilePath", String.class);
            return (String) m.invoke(null, originDexFileName);
        } catch (Throwable ex) {
            LoggerImpl.trace(4, "DexP.ContextImpl", Log.getStackTraceString(ex));
            return null;
        }
    }

    @Override
    public String getModuleName(String clazzName) {
        return clazzName;
    }

    @Override
    public boolean customPatch(ClassLoader cl, List<File> dexFiles, String optDirPath) {
        // Rejects a null or non-PathClassLoader loader, a null or empty dex list, and an empty
        // optimized-dex directory before changing anything.
        if (cl == null || !(cl instanceof PathClassLoader) || dexFiles == null
                || dexFiles.size() <= 0 || TextUtils.isEmpty(optDirPath)) {
            return false;
        }

        try {
            PathClassLoader pcl = (PathClassLoader) cl;
            // The dex files are installed into the loader first, and the loader is then flagged
            // through its own markDPDexPatch method. If that method is absent, the dexes stay
            // installed but false is returned.
            SystemClassLoaderAdder.installDexes(null, pcl, new File(optDirPath), dexFiles, false, false);
            Method markMethod = cl.getClass().getDeclaredMethod("markDPDexPatch");
            markMethod.setAccessible(true);
            markMethod.invoke(cl);
            return true;
        } catch (Throwable ex) {
            LoggerImpl.trace(4, "DexP.ContextImpl", Log.getStackTraceString(ex));
        }
        return false;
    }

    @Override
    public String[] classesLoadByOriginClassLoader() {
        // Returns an empty array; per-class routing is decided by loadByOriginClassLoader instead.
        return new String[0];
    }

    @Override
    public boolean loadByOriginClassLoader(int cltype, String className) {
        // Matching is by prefix, so inner classes of these two application classes (for example a
        // name ending in "$1") also go to the original loader. cltype plays no part.
        if (className.startsWith("com.alipay.mobile.framework.quinoxless.QuinoxlessApplication")) {
            return true;
        } else if (className.startsWith("com.alipay.mobile.quinox.LauncherApplication")) {
            return true;
        }
        return false;
    }

    @Override
    public void onPatchPrepared(String patchVersion) {
        LoggerImpl.trace(Log.VERBOSE, "DexP.ContextImpl", "onPatchPrepared: patchName" + patchVersion);
        // Uses the same deferral as beforeModulePatchLoad. Repeated calls before the host is ready
        // collapse into a single report, made later.
        if (!outerEnvInited) {
            pendingPatchMonitor = true;
        } else {
            monitorPatchSuccess();
        }
    }

    /**
     * Asks a host class, through its static setNeedRestart(Context, boolean), to mark the app for
     * restart. Failures are only logged.
     */
    private static void requestProcessRestart() {
        try {
            Context context = DexPatchManager.getInstance().getContext();
            Class<?> clazz = context.getClassLoader().loadClass("com.alipay.android.phone.mobilecommon.dynamicrelease.KillProcess");
            Method m = clazz.getDeclaredMethod("setNeedRestart", Context.class, boolean.class);
            m.invoke(null, context, true);
        } catch (Throwable ex) {
            LoggerImpl.trace(4, "DexP.ContextImpl", Log.getStackTraceString(ex));
        }
    }


    @Override
    public void triggerKillProcess() {
        // Before the host is ready, only the flag is set, and setOuterEnvInited makes the request
        // later.
        if (!outerEnvInited) {
            pendingKillProcesses = true;
        } else {
            requestProcessRestart();
        }
    }

    /**
     * Sends two separate reports to the same host class. Each has its own try block, so a missing
     * first method does not stop the second report.
     */
    private static void monitorPatchSuccess() {
        try {
            LoggerImpl.trace(Log.VERBOSE, "DexP.ContextImpl", "monitorDexPatchSuccess");
            Context context = DexPatchManager.getInstance().getContext();
            Class<?> clazz = context.getClassLoader().loadClass("com.alipay.android.phone.mobilecommon.dynamicrelease.processor.hotpatch.HotpatchProcessor");
            Method m = clazz.getDeclaredMethod("monitorDexPatchSuccess", Context.class, Throwable.class);
            m.invoke(null, context, null);
        } catch (Throwable ex) {
            LoggerImpl.trace(4, "DexP.ContextImpl", Log.getStackTraceString(ex));
        }

        try {
            Context context = DexPatchManager.getInstance().getContext();
            Class<?> clazz = context.getClassLoader().loadClass("com.alipay.android.phone.mobilecommon.dynamicrelease.processor.hotpatch.HotpatchProcessor");
            Method m = clazz.getDeclaredMethod("monitorAndfixSuccess", Context.class, Throwable.class);
            m.invoke(null, context, null);
        } catch (Throwable ex) {
            LoggerImpl.trace(4, "DexP.ContextImpl", Log.getStackTraceString(ex));
        }
    }

    @Override
    public void beforeModulePatchLoad(String module) {
        if (!outerEnvInited) {
            pendingPatchMonitor = true;
        } else {
            monitorPatchSuccess();
        }
    }

    /**
     * Reads the name through hidden ActivityThread methods: currentActivityThread gives the
     * instance, and getProcessName is called on it.
     */
    private static String getProcessName() {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method method = findDeclaredMethod(clazz, "currentActivityThread", null);
            Object activityThread = method.invoke(null);
            method = findDeclaredMethod(clazz, "getProcessName", null);
            processName = (String) method.invoke(activityThread);
            return processName;
        } catch (Throwable ex) {
            LoggerImpl.trace(4, "DexP.ContextImpl", Log.getStackTraceString(ex));
            return null;
        }
    }

    /**
     * Walks up the superclass chain until it finds a declared method with this name and these
     * parameters, then makes it accessible. A null argv means a method with no parameters. Going
     * past the top of the chain throws NoSuchMethodException, which is rethrown unchecked.
     */
    private static Method findDeclaredMethod(Class<?> clazz, String methodName, Class[] argv) {
        try {
            Method method = null;
            if (argv == null) {
                try {
                    method = clazz.getDeclaredMethod(methodName);
                } catch (NoSuchMethodException e) {
                    // ignore
                }
            } else {
                try {
                    method = clazz.getDeclaredMethod(methodName, argv);
                } catch (NoSuchMethodException e) {
                    // ignore
                }
            }
            if (method != null) {
                method.setAccessible(true);
                return method;
            }
            Class<?> superClazz = clazz.getSuperclass();
            if (superClazz == null) {
                throw new NoSuchMethodException(methodName);
            }
            return findDeclaredMethod(superClazz, methodName, argv);
        } catch (Throwable s) {
            throw rethrowUnchecked(s);
        }
    }

    @Override
    public boolean isPureProcess() {
        try {
            String processName = getProcessName();
            if (TextUtils.isEmpty(processName)) {
                return true;
            }

            Context context = DexPatchManager.getInstance().getContext();
            String packageName = context == null ? null : context.getPackageName();
            if (!processName.equals(packageName)) {
                return true;
            }
            return false;
        } catch (Throwable ex) {
            // ignore
        }

        return true;
    }

    @Override
    public void triggerKillPureProcesses(List<String> processNames) {
        if (processNames == null || processNames.size() <= 0) {
            return;
        }

        // Only these fixed names can be killed. Requested names outside this set are dropped
        // without notice.
        Set<String> pureProcessNames = new HashSet<String>();
        pureProcessNames.add("com.eg.android.AlipayGphone:lite1");
        pureProcessNames.add("com.eg.android.AlipayGphone:lite2");
        pureProcessNames.add("com.eg.android.AlipayGphone:lite3");
        pureProcessNames.add("com.eg.android.AlipayGphone:lite4");
        pureProcessNames.add("com.eg.android.AlipayGphone:lite5");
        pureProcessNames.add("com.eg.android.AlipayGphone:tools");
        pureProcessNames.add("com.eg.android.AlipayGphone:push");

        Set<String> allowKilledProcessNames = new HashSet<String>();
        for (String processName : processNames) {
            if (pureProcessNames.contains(processName)) {
                allowKilledProcessNames.add(processName);
            }
        }

        try {
            DexPatchManager manager = DexPatchManager.getInstance();
            Context ctx = manager.getContext();
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo>
                    infos = am.getRunningAppProcesses();
            // Matching on this app's uid as well as the name limits the kill to the app's own
            // processes.
            int uid = Process.myUid();

            for (ActivityManager.RunningAppProcessInfo rai : infos) {
                if (uid == rai.uid && allowKilledProcessNames.contains(rai.processName)) {
                    LoggerImpl.trace(1, "DexP.ContextImpl", "triggerKillPureProcesses: killing processName=" + rai.processName);
                    Process.killProcess(rai.pid);
                }
            }

        } catch (Throwable ex) {
            LoggerImpl.trace(4, "DexP.ContextImpl", Log.getStackTraceString(ex));
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
