/*
 * Manages instant-run patch jars for one process. A single shared instance keeps copies of the
 * jars in an app-private directory, parses them into Patch objects, and installs their named parts
 * into class loaders through PatchRuntimeManager. init must run first: it sets mSupport once the
 * patch and opt directories exist, then either wipes stored patches when the recorded app version
 * differs or loads them into mPatches. addNewPatch copies in a new jar and may install it at once,
 * and loadPatch installs parts later when a loader for a name appears; jars that cannot be used
 * now are pre-optimized for a later start.
 */
package com.alipay.instantrun;

import android.content.Context;
import android.content.SharedPreferences;

import com.alipay.instantrun.log.Log;
import com.alipay.instantrun.runtime.InstantRunException;
import com.alipay.instantrun.runtime.PatchHelper;
import com.alipay.instantrun.runtime.PatchRuntimeManager;
import com.alipay.dexpatch.patch.SecurityChecker;
import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.instantrun.util.SystemUtil;

import dalvik.system.DexFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class InstantRunManager {
    private static final String TAG = "IR.InstantRunManager";
    private static InstantRunManager sInstance;
    private final Context mContext;
    /**
     * Parsed patches in the natural order of Patch. The skip-list set needs Patch to be Comparable
     * and drops any patch that compares equal to one already held. Filled by addPatch and read
     * without locking by the lookup methods.
     */
    private final SortedSet<Patch> mPatches;
    /**
     * Class loader last registered for each patch name, written by both loadPatch variants and
     * read by addNewPatch when it installs right after adding.
     */
    private final Map<String, ClassLoader> mLoaders;
    private String mAppVersion;
    private final File mOptDir;
    private final File mPatchDir;

    private volatile SecurityChecker mSecurityChecker;
    private final String mProcessName;
    /**
     * Stays false until init prepares both directories. While it is false, patch listing, adding,
     * the signature check in addNewPatch and pre-optimization are all skipped.
     */
    private boolean mSupport = false;

    private boolean mDebuggable;

    /**
     * Creates the instance on the first call that has a non-null context; later contexts are
     * ignored, and a null context before creation returns null.
     */
    public static synchronized InstantRunManager getInstance(Context context) {
        if (sInstance == null && context != null) {
            sInstance = new InstantRunManager(context);
        }
        return InstantRunManager.sInstance;
    }

    public static synchronized InstantRunManager getInstance() {
        return sInstance;
    }

    private InstantRunManager(Context context) {
        this.mContext = context;
        this.mProcessName = SystemUtil.getProcessName();
        this.mPatchDir = new File(mContext.getFilesDir(),
                "instant_run");
        this.mOptDir = new File(this.mPatchDir, "opt");
        this.mPatches = new ConcurrentSkipListSet<Patch>();
        this.mLoaders = new ConcurrentHashMap<String, ClassLoader>();
    }

    public Context getContext() {
        return this.mContext;
    }

    public boolean isDebuggable() {
        return this.mDebuggable;
    }

    private IRContext mIRContext;

    public void setIRContext(IRContext context) {
        this.mIRContext = context;
    }

    public IRContext getIRContext() {
        return this.mIRContext;
    }

    public synchronized void init(String appVersion, boolean debuggable) {
        this.mAppVersion = appVersion;
        this.mDebuggable = debuggable;
        // Set before hasPatchFile runs, because hasPatchFile returns false while mSupport is
        // false.
        this.mSupport = true;
        // Each failed step leaves mSupport false. A plain file sitting where a directory belongs
        // is deleted, so the next init can create the directory.
        if (!this.mPatchDir.exists() && !this.mPatchDir.mkdirs()) {
            Log.e(TAG, "patch dir create error.");
            this.mSupport = false;
        } else if (!this.mPatchDir.isDirectory()) {
            this.mPatchDir.delete();
            Log.e(TAG, "patch dir not directory.");
            this.mSupport = false;
        } else if (!this.mOptDir.exists() && !this.mOptDir.mkdirs()) {
            this.mSupport = false;
            Log.e(TAG, "opt dir create error.");
        } else if (!this.mOptDir.isDirectory()) {
            this.mOptDir.delete();
            this.mSupport = false;
            Log.e(TAG, "opt dir not directory.");
        } else {
            boolean hasPatchFile = hasPatchFile();
            SharedPreferences sharedPreferences = this.mContext
                    .getSharedPreferences("instant_run", Context.MODE_PRIVATE);
            String previousVersion = sharedPreferences.getString(
                    "version", null);
            Log.i(TAG, "InstantRunManager.init(ver=" + previousVersion + ")");
            // Compared ignoring case. Example: stored "1.0" with "1.0" loads the kept patches,
            // while stored "1.0" with "1.1", or no stored value, removes them and records the new
            // version.
            if (previousVersion == null || !previousVersion.equalsIgnoreCase(this.mAppVersion)) {
                if (hasPatchFile) {
                    this.cleanPatches(false);
                }
                sharedPreferences.edit().putString("version", this.mAppVersion).apply();
            } else if (hasPatchFile) {
                this.initPatches();
            }
        }
    }

    /**
     * Scans only the top level of the patch directory; the opt subdirectory and non-jar files do
     * not count.
     */
    private boolean hasPatchFile() {
        if (!this.mSupport) {
            return false;
        } else {
            for (File file : this.mPatchDir.listFiles()) {
                if (file.getName().endsWith(".jar")) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Parses the file through PatchFactory; a missing file or any parse error yields false rather
     * than an exception.
     */
    public synchronized boolean containInstantRunPatch(String path) {
        boolean result = false;

        try {
            Log.i(TAG, "containInstantRunPatch(path=" + path);
            File file = new File(path);
            if (!file.exists()) {
                Log.w(TAG, new FileNotFoundException(path));
                Log.i(TAG, "containInstantRunPatch: false");
            } else {
                Patch patch = PatchFactory.getPatch(file);
                if (patch.hasInstantRunPatch()) {
                    Log.i(TAG, "containInstantRunPatch: true");
                    result = true;
                } else {
                    Log.i(TAG, "containInstantRunPatch: false");
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "containInstantRunPatch: failed ", e);
            Log.i(TAG, "containInstantRunPatch: false");
        }

        return result;
    }

    private void initPatches() {
        if (!this.mSupport) {
            return;
        }
        // Non-jar entries, including the opt directory, are ignored by addPatch.
        for (File file : this.mPatchDir.listFiles()) {
            this.addPatch(file);
        }
    }

    /**
     * Returns null when support is off or the name lacks the .jar ending; otherwise returns the
     * parsed patch, which also joins mPatches.
     */
    private Patch addPatch(File file) {
        if (!this.mSupport) {
            return null;
        }
        Log.i(TAG, "addPatch(file=" + file + ")");
        Patch patch = null;
        if (file.getName().endsWith(".jar")) {
            patch = PatchFactory.getPatch(file);
            this.mPatches.add(patch);
        }
        return patch;
    }

    /**
     * Returns 1 when the source is missing, has no instant-run part or fails the signature check.
     * Returns 16 when a file of the same name is already stored, or when the patch was installed
     * here with no restart needed. Otherwise returns 272, which is 16 with the 0x100 restart bit
     * set: the patch is stored but takes full effect only after a restart.
     */
    public int addNewPatch(String path, boolean immediately) {
        int result;
        Log.i(TAG, "addNewPatch(path=" + path + ", immediately=" + immediately + ")");
        File file = new File(path);
        // Patches are keyed by file name alone, so a second jar with the same name is refused even
        // if its content differs.
        File patchFile = new File(this.mPatchDir, file.getName());
        if (!file.exists()) {
            Log.w(TAG, new FileNotFoundException(path));
            Log.i(TAG, "patch [" + path + "] not found.");
            return 1;
        } else if (patchFile.exists()) {
            Log.i(TAG, "patch [" + path + "] is already added.");
            return 16;
        } else if (!containInstantRunPatch(path)) {
            Log.i(TAG,
                    "patch [" + path + "] contain no instant run patch");
            return 1;
        } else {
            // The copy is made before verification; a copy that fails the check is deleted again.
            DPFileUtil.copyFileUsingStream(file, patchFile);
            if (immediately) {
                if (this.mSupport && !getSecurityChecker().verifyApk(patchFile)) {
                    Log.e(TAG, "patch [" + path + "] verifyApk: failed.");
                    DPFileUtil.safeDeleteFile(patchFile);
                    return 1;
                }
                // A null here, caused by support being off or a non-.jar name, yields 272 with the
                // copy left in place.
                Patch patch = addPatch(patchFile);
                if (patch == null) {
                    return 272;
                }
                Log.i(TAG, "loadPatch(patch=" + patch + ")");
                boolean patchLoaded = false;
                boolean needRestart = false;
                // Each instant-run name is handled on its own. Names that must wait for a restart
                // set needRestart, names meant for other processes are skipped without setting it,
                // and the rest are installed if a class loader can be found.
                for (String patchName : patch.getPatchNames()) {
                    if (!patch.isInstantRun(patchName)) {
                        continue;
                    }
                    boolean mayLoadPatch = false;
                    if (!patch.getLoadOnAdd(patchName)) {
                        Log.i(TAG, "loadPatch immediately but patch not loadOnAdd");
                        needRestart = true;
                    } else if (!patch.canLoadOnAddOn5_0(patchName)) {
                        Log.i(TAG, "loadPatch immediately but patch not canLoadOnAddOn5_0");
                        needRestart = true;
                    } else if (!patch.shouldRunOnProcess(patchName, this.mProcessName)) {
                        Log.i(TAG, "loadPatch immediately but patch not run on process:" + this.mProcessName);
                    } else {
                        mayLoadPatch = true;
                    }
                    if (!mayLoadPatch) {
                        continue;
                    }
                    ClassLoader patchCL;
                    // a loader registered under "*" means the app class loader serves every patch
                    if (this.mLoaders.containsKey("*")) {
                        patchCL = this.mContext.getClassLoader();
                    } else {
                        patchCL = this.mLoaders.get(patchName);
                    }
                    // With no registered loader, IRContext may still choose the app class loader
                    // for this name.
                    if (patchCL == null && this.mIRContext != null) {
                        boolean loadByDefaultCL = this.mIRContext.loadByDefaultClassLoader(patchName);
                        Log.i(TAG, "loadPatch immediately loadByDefaultClassLoader=" + loadByDefaultCL);
                        if (loadByDefaultCL) {
                            patchCL = this.mContext.getClassLoader();
                        }
                    }
                    if (patchCL != null) {
                        int loadResult = loadPatch(patch, patchName, patchCL);
                        // Bit 1 is also what loadPatch returns when nothing was installed, so an
                        // install that did nothing still asks for a restart.
                        if (((loadResult & 1) > 0) || ((loadResult & 256) > 0)) {
                            needRestart = true;
                        }
                        patchLoaded = true;
                    } else {
                        Log.i(TAG, "loadPatch immediately but patch not found any fitable classloader");
                    }
                }
                // If no name was installed now, the jar is pre-optimized so its optimized file
                // already exists for a later load.
                if (!patchLoaded) {
                    preDexOptForPatchFile(patchFile);
                }
                // Example: with two names, one installed cleanly and one not loadOnAdd,
                // patchLoaded and needRestart are both true, so the result is 272.
                if (patchLoaded && needRestart) {
                    result = 272;
                } else if (patchLoaded) {
                    result = 16;
                } else {
                    result = 272;
                }
            } else {
                preDexOptForPatchFile(patchFile);
                result = 272;
            }
            return result;
        }
    }

    /**
     * Records the loader for the name first, so a later addNewPatch for that name can install into
     * it. Then installs the name from every held patch that marks it instant-run and runs in this
     * process, OR-ing the results; if nothing was installed the result is 1.
     */
    public int loadPatch(String patchName, ClassLoader classLoader) {
        this.mLoaders.put(patchName, classLoader);
        int result = 0;
        for (Patch patch : this.mPatches) {
            if (!patch.getPatchNames().contains(patchName)) {
                continue;
            }
            if (!patch.isInstantRun(patchName)) {
                continue;
            }
            if (!patch.shouldRunOnProcess(patchName, this.mProcessName)) {
                Log.i(TAG, "loadPatch() but patch not run on process:" + this.mProcessName);
                continue;
            }
            Log.i(TAG, "loadPatch().installPatch(patchName="
                    + patchName + ", patch=" + patch.getFile() + ", classLoader=" + classLoader + ")");
            result |= PatchRuntimeManager
                    .installPatch(patch, patchName, classLoader);
        }
        result = result == 0 ? 1 : result;
        return result;
    }

    /**
     * Same steps as the public variant but limited to the one given patch.
     */
    private int loadPatch(Patch patch, String patchName, ClassLoader cl) {
        this.mLoaders.put(patchName, cl);
        int result = 0;
        if (patch.getPatchNames().contains(patchName)
                && patch.isInstantRun(patchName)) {
            if (patch.shouldRunOnProcess(patchName, this.mProcessName)) {
                Log.i(TAG, "loadPatch(cl).installPatch(patchName=" + patchName + ", patch=" + patch.getFile() + ", classLoader=" + cl + ")");
                result |= PatchRuntimeManager.installPatch(patch, patchName, cl);
            } else {
                Log.i(TAG, "loadPatch(cl) but patch not run on process:" + this.mProcessName);
            }
        }
        result = result == 0 ? 1 : result;
        return result;
    }

    public void rollback() {
        PatchRuntimeManager.cleanRuntimePatch();
    }

    /**
     * Deletes every entry of the patch directory, including the opt subdirectory itself, and
     * removes each entry's "-md5" preference. The first delete failure throws InstantRunException
     * and stops the loop before the preferences are saved.
     */
    public void cleanPatches(boolean all) {
        Log.w(TAG, "cleanPatches(force=" + all + ")");
        SharedPreferences sp = this.mContext.getSharedPreferences("instant_run", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        File[] files = this.mPatchDir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.getName().endsWith(".jar")) {
                    PatchHelper.removeOptFile(this.mOptDir, file);
                }
                String md5 = file.getName();
                boolean deleted = DPFileUtil.deleteDir(file);
                if (!deleted) {
                    throw new InstantRunException("File delete failed");
                }
                Log.e(TAG, new RuntimeException(md5 + " delete success."));
                editor.remove(md5 + "-md5");
            }
        }
        // Recreates the opt directory, which the loop above removed as an entry of the patch
        // directory.
        this.mOptDir.mkdirs();
        // A forced clean wipes every preference, the stored version included, and writes
        // synchronously; otherwise the changes are applied in the background.
        if (all) {
            editor.clear();
            editor.commit();
        } else {
            editor.apply();
        }

    }

    /**
     * Checks the jar's signature, then keeps an existing optimized file only if its saved
     * fingerprint still matches. Otherwise it deletes that file, lets DexFile write a fresh one
     * and records a new fingerprint. Failures are logged, never thrown.
     */
    private synchronized void preDexOptForPatchFile(File patchFile) {
        if (!this.mSupport) {
            return;
        }
        boolean verifyApk = getSecurityChecker().verifyApk(patchFile);
        if (!verifyApk) {
            Log.e(TAG, "AndFixManager.preDexOptForPatchFile() verifyApk: failed, return.");
            return;
        }
        try {
            File optFile = new File(PatchHelper.getOptimizedPathFor(patchFile, this.mOptDir));
            if (optFile.exists()) {
                boolean verifyOpt = getSecurityChecker().verifyFingerPrint(optFile);
                if (verifyOpt) {
                    return;
                }
                Log.w(TAG, "AndFixManager.preDexOptForPatchFile() verifyOpt: failed, try to delete opt file.");
                boolean deleteSuccess = optFile.delete();
                if (!deleteSuccess) {
                    Log.e(TAG, "AndFixManager.preDexOptForPatchFile() verifyOpt: failed to delete opt file. return.");
                    return;
                }
            }
            // Opening the dex with an output path writes the optimized file there. The loaded
            // DexFile itself is closed at once.
            DexFile dexFile = DexFile.loadDex(patchFile.getAbsolutePath(), optFile.getAbsolutePath(), 0);
            if (dexFile != null) {
                dexFile.close();
            }
            getSecurityChecker().saveFingerPrint(optFile, null);
        } catch (Throwable th) {
            Log.e(TAG, "Failed to preDexOptForPatchFile (file=" + patchFile + ")", th);
        }
    }

    /**
     * Double-checked creation relies on the volatile field. The checker takes mDebuggable as it is
     * at the first call, so later init calls do not change it.
     */
    public SecurityChecker getSecurityChecker() {
        if (this.mSecurityChecker == null) {
            synchronized (this) {
                if (this.mSecurityChecker == null) {
                    this.mSecurityChecker = new SecurityChecker(this.mContext, this.mDebuggable);
                }
            }
        }
        return this.mSecurityChecker;
    }

    public File getOptDir() {
        return this.mOptDir;
    }

    /**
     * Looks only at patches already held in mPatches, unlike the path-based checks below, which
     * parse a file.
     */
    public boolean hasPatch(String patchName) {
        boolean ret = false;
        for (Patch patch : this.mPatches) {
            if (patch.getPatchNames().contains(patchName) && patch.isInstantRun(patchName)) {
                Log.i(TAG, "hasPatch(patchName=" + patchName + ", patch=" + patch.getFile());
                ret = true;
                break;
            }
        }
        return ret;
    }

    public boolean hasInstantPatch(String patchPath) {
        boolean hasPatch = false;
        Log.i(TAG, "hasInstantPatch(path=" + patchPath + ")");
        try {
            Patch patch = PatchFactory.getPatch(new File(patchPath));
            for (String patchName : patch.getPatchNames()) {
                // && binds tighter than ||, so the test reads: instant-run and loadOnAdd, and
                // either not yet triggered, or a different patch marked forceInstantRun. Example:
                // a triggered name whose patch is the same never qualifies.
                if (patch.isInstantRun(patchName)
                        && patch.getLoadOnAdd(patchName)
                        && (!PatchRuntimeManager.isPatchTriggered(patchName) || !PatchRuntimeManager.isSamePatch(
                        patch, patchName) && patch.forceInstantRun(patchName))) {
                    hasPatch = true;
                    break;
                }

            }
        } catch (Throwable throwable) {
            Log.e(TAG, throwable);
        }

        return hasPatch;
    }

    /**
     * Returns 0 when the file cannot be parsed; otherwise returns PatchRuntimeManager's status for
     * the patch's instant-run names, which may be an empty list.
     */
    public int checkPatchStatus(String patchPath) {
        int status = 0;
        Log.i(TAG, "checkPatchStatus(path=" + patchPath + ")");
        try {
            Patch patch = PatchFactory.getPatch(new File(patchPath));
            List<String> patchNames = new ArrayList<String>();
            for (String patchName : patch.getPatchNames()) {
                if (patch.isInstantRun(patchName)) {
                    patchNames.add(patchName);
                }
            }

            return PatchRuntimeManager.checkPatchStatus(patchNames);
        } catch (Throwable throwable) {
            Log.e(TAG, throwable);
        }

        return status;
    }

    /**
     * True when the patch's instant-run names are in force here with the restart bit (0x100)
     * set, i.e. a newer patch for them waits for the process to restart.
     */
    public boolean needRestartProcess(String patchPath) {
        return (checkPatchStatus(patchPath) & 0x100) > 0;
    }

    /**
     * Returns null for a missing file or a parse error.
     */
    public synchronized String getPatchFromFile(String patchPath) {
        String fromFile = null;

        try {
            Log.i(TAG, "getPatchFromFile(path=" + patchPath);
            File file = new File(patchPath);
            if (!file.exists()) {
                Log.w(TAG, new FileNotFoundException(patchPath));
                Log.i(TAG,
                        "getPatchFromFile: patch file not exists");
            } else {
                Patch patch = PatchFactory.getPatch(file);
                fromFile = patch.getFromFile();
                Log.i(TAG,
                        "getPatchFromFile: " + fromFile);
            }
        } catch (Throwable e) {
            Log.w(TAG,
                    "getPatchFromFile: failed ", e);
        }

        return fromFile;
    }

    /**
     * Union of the names from all held patches, instant-run or not, returned in a new set.
     */
    public Set<String> getPatchNames() {
        Set<String> patchNames = new HashSet<String>();
        Iterator<Patch> iterator = this.mPatches.iterator();

        while (iterator.hasNext()) {
            Patch patch = iterator.next();
            if (patch != null) {
                Set<String> names = patch.getPatchNames();
                if (names != null) {
                    patchNames.addAll(names);
                }
            }
        }

        return patchNames;
    }

    /**
     * Only names that their patch marks preLoad; a name flagged in any one patch is included.
     */
    public Set<String> getPreLoadPatchNames() {
        Set<String> preloadPatchNames = new HashSet<String>();
        Iterator<Patch> iterator = this.mPatches.iterator();

        while (iterator.hasNext()) {
            Patch patch = iterator.next();
            if (patch != null) {
                Set<String> names = patch.getPatchNames();
                if (names != null) {
                    Iterator<String> nameIterator = names.iterator();

                    while (nameIterator.hasNext()) {
                        String patchName = nameIterator.next();
                        if (patch.getPreLoad(patchName)) {
                            preloadPatchNames.add(patchName);
                        }
                    }
                }
            }
        }

        return preloadPatchNames;
    }
}
