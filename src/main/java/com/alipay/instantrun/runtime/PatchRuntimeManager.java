package com.alipay.instantrun.runtime;

import android.text.TextUtils;

import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.instantrun.InstantRunManager;
import com.alipay.instantrun.Patch;
import com.alipay.instantrun.log.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalvik.system.DexClassLoader;

/**
 * Installs instant-run patch names into the running process and remembers what it installed.
 * <p>
 * How a name is installed: the patch jar is opened by a DexClassLoader (optimized output in
 * InstantRunManager's opt dir, parent the class loader given for the name). From it the loader
 * class {@code com.alipay.instantrun.patch.PatchLoader_<name>} is created (characters of the name
 * that cannot stand in a Java identifier become '_'); its public
 * {@code String[] getPatchedClasses()} lists the classes the name patches. Each listed class C is
 * redirected: C is loaded through the given class loader, and its static field {@code $change}
 * gets a new instance of {@code C$override} from the patch, which C's methods hand their calls
 * to while it is set. Undoing an install sets those fields back to null.
 * <p>
 * A patch whose file fails SecurityChecker.verifyApk is not installed.
 * <p>
 * Result bits: 16 installed (or already in force from the same patch), 1 failed, 256 a different
 * patch already holds the name in this process and the new one does not force instant run, so it
 * takes effect after a restart.
 */
public class PatchRuntimeManager {
    private static final String TAG = "IR.PatchRuntimeManager";
    private static final int STATUS_FAILED = 1;
    private static final int STATUS_INSTALLED = 16;
    private static final int STATUS_NEED_RESTART = 256;

    /**
     * Keyed by patch name; read and written only inside static synchronized methods, which share
     * the class lock.
     */
    private static final Map<String, Installed> sInstalled = new HashMap<String, Installed>();

    /**
     * What one name has in force: the md5 of its patch file, the redirected fields and the bits
     * checkPatchStatus reports for it.
     */
    private static class Installed {
        String md5;
        List<Field> fields;
        int status;
    }

    public static synchronized int installPatch(Patch patch, String patchName, ClassLoader classLoader) {
        // Checked before anything is undone, so a rejected patch leaves the current install in
        // force.
        if (!InstantRunManager.getInstance().getSecurityChecker().verifyApk(patch.getFile())) {
            Log.e(TAG, "installPatch: " + patchName + " verifyApk failed: " + patch.getFile());
            return STATUS_FAILED;
        }
        Installed old = sInstalled.get(patchName);
        if (old != null) {
            // Same contents return the stored bits, including a need-restart bit set earlier, so
            // repeating an install changes nothing.
            if (isSamePatch(patch, patchName)) {
                return old.status;
            }
            if (!patch.forceInstantRun(patchName)) {
                Log.i(TAG, "installPatch: " + patchName + " in force from another patch, restart needed");
                // Also recorded on the old entry, so checkPatchStatus keeps reporting the pending
                // restart for this name.
                old.status |= STATUS_NEED_RESTART;
                return STATUS_NEED_RESTART;
            }
            // The old redirection is undone first; if the new install fails below, the name has
            // nothing in force.
            undo(old.fields);
            sInstalled.remove(patchName);
        }
        List<Field> fields = new ArrayList<Field>();
        try {
            DexClassLoader patchLoader = new DexClassLoader(patch.getFile().getAbsolutePath(),
                    InstantRunManager.getInstance().getOptDir().getAbsolutePath(), null, classLoader);
            // A name "my-fix" gives the class com.alipay.instantrun.patch.PatchLoader_my_fix.
            Object loader = patchLoader.loadClass(getLoaderClassName(patchName)).newInstance();
            String[] classes = (String[]) loader.getClass().getMethod("getPatchedClasses").invoke(loader);
            for (String className : classes) {
                // initialize=true runs C's static initializer before $change is set; a class
                // without $change throws NoSuchFieldException and the whole name fails.
                Field change = Class.forName(className, true, classLoader).getDeclaredField("$change");
                change.setAccessible(true);
                // $change is static, so one override instance serves every object of C.
                change.set(null, patchLoader.loadClass(className + "$override").newInstance());
                // Added only after the set succeeded, so undo resets exactly the classes
                // redirected so far.
                fields.add(change);
                Log.i(TAG, "installPatch: redirected " + className);
            }
        } catch (Throwable t) {
            Log.e(TAG, "installPatch failed: " + patchName, t);
            // Classes redirected before the failure go back to their own code.
            undo(fields);
            return STATUS_FAILED;
        }
        Installed installed = new Installed();
        // The content hash, not the path, is what isSamePatch compares, so the same patch at
        // another path still counts as the same.
        installed.md5 = DPFileUtil.getMD5(patch.getFile());
        installed.fields = fields;
        installed.status = STATUS_INSTALLED;
        sInstalled.put(patchName, installed);
        return STATUS_INSTALLED;
    }

    private static String getLoaderClassName(String patchName) {
        StringBuilder sb = new StringBuilder("com.alipay.instantrun.patch.PatchLoader_");
        for (char c : patchName.toCharArray()) {
            sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        return sb.toString();
    }

    private static void undo(List<Field> fields) {
        for (Field field : fields) {
            try {
                field.set(null, null);
            } catch (Throwable t) {
                Log.e(TAG, "undo failed: " + field, t);
            }
        }
    }

    public static synchronized boolean isPatchTriggered(String patchName) {
        // True for any name in the map, whatever its status bits, a pending restart included.
        return sInstalled.containsKey(patchName);
    }

    /**
     * Same means the same file contents as the patch that installed the name.
     */
    public static synchronized boolean isSamePatch(Patch patch, String patchName) {
        Installed installed = sInstalled.get(patchName);
        return installed != null && TextUtils.equals(installed.md5, DPFileUtil.getMD5(patch.getFile()));
    }

    /**
     * The bits of the given names in force here ORed together; 0 when none is installed.
     */
    public static synchronized int checkPatchStatus(List<String> patchNames) {
        int status = 0;
        for (String patchName : patchNames) {
            Installed installed = sInstalled.get(patchName);
            if (installed != null) {
                status |= installed.status;
            }
        }
        return status;
    }

    /**
     * Undoes every install, so the original classes run again.
     */
    public static synchronized void cleanRuntimePatch() {
        for (Installed installed : sInstalled.values()) {
            undo(installed.fields);
        }
        // Cleared after undoing, so a later installPatch of any name starts with no old entry.
        sInstalled.clear();
        Log.i(TAG, "cleanRuntimePatch: done");
    }
}
