/*
 * Prepares dex patches on a background executor and loads prepared modules into the running app.
 * preparePatch registers a patch in preparingPatches, configures its prepare delay and submits a
 * PatchPrepareRunnable. The runnable waits, runs DexWorker.prepareDexFiles for each module that
 * checkModulePrepared reports unprepared, then re-checks every module under PATCH_PROCESS_LOCK and
 * reports the patch prepared. checkModulePrepared validates a module's meta file, dex files and
 * optimized files and records the outcome on the PatchInfo, and loadModulePatch requires it to
 * pass before handing the files to DexLoader or to the context's customPatch.
 * ToolsUtil.PATCH_PROCESS_LOCK is taken re-entrantly, for example when trigPatchPreparation calls
 * checkModulePrepared and preparePatch while holding it.
 */
package com.alipay.dexpatch.patch;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alipay.dexpatch.DexPatchManager;
import com.alipay.dexpatch.exception.DPException;
import com.alipay.dexpatch.util.DPConfigUtil;
import com.alipay.dexpatch.util.DPElfFile;
import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.dexpatch.util.DPLogger;
import com.alipay.dexpatch.util.DPSystemUtil;
import com.alipay.dexpatch.util.ThreadUtil;
import com.alipay.dexpatch.util.ToolsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;

public class PatchWorker {

    private static final String TAG = "DexP.PatchWorker";

    /**
     * Patches whose preparation has been submitted and not yet finished.
     * releaseWaitingPatchPreparations iterates this set while holding its monitor.
     */
    private static final Set<PatchInfo> preparingPatches = Collections
            .synchronizedSet(new HashSet<PatchInfo>());

    /**
     * One preparation pass for a single patch. The constructor sets the prepare-called flag before
     * the task is submitted, and run clears it in its finally block whatever the outcome.
     */
    static class PatchPrepareRunnable implements Runnable {

        private PatchInfo patchInfo;

        PatchPrepareRunnable(PatchInfo patchInfo) {
            this.patchInfo = patchInfo;
            patchInfo.setPrepareCalled(true);
        }

        /**
         * Returns normally only while the patch is not eliminated; for an eliminated patch it
         * cleans up and then always throws DPException, which stops the caller's remaining steps.
         * If the patch is not preparing, it deletes the patch file and its stored fingerprint; if
         * the patch is also not in use, it queues deletion of the files collected from the work
         * directory and calls triggerKillPureProcesses with true, otherwise with false. If the
         * patch is still preparing, the file is only recorded for later deletion.
         */
        void ASSERT_VALID() {
            synchronized (ToolsUtil.PATCH_PROCESS_LOCK) {
                if (patchInfo.isEliminated()) {
                    if (!patchInfo.isPreparing()) {
                        File patchFile = patchInfo.getFile();
                        if (patchFile != null) {
                            // A failed delete throws at once, so the fingerprint, the work-dir
                            // cleanup and the process kill are all skipped.
                            if (!DPFileUtil.deleteDir(patchFile)) {
                                DPLogger.e(
                                        "PatchPrepareRunnable",
                                        "ASSERT_VALID: failed to delete file="
                                                + patchFile.getAbsolutePath());
                                throw new DPException("ASSERT_VALID: failed to delete file="
                                        + patchFile.getAbsolutePath());
                            } else {
                                // delete md5
                                ToolsUtil
                                        .getInstance()
                                        .getSecurityChecker(
                                                DexPatchManager.getInstance().getContext(),
                                                DexPatchManager.getInstance().isDebuggable())
                                        .removeFingerPrint(patchFile);

                                if (!patchInfo.isInUse()) {

                                    final List<String> allPatchFiles = new ArrayList<String>();
                                    for (String moduleName : patchInfo.getModuleNames()) {
                                        allPatchFiles
                                                .add(patchInfo.getModuleWorkspacePath(moduleName));
                                    }

                                    // listAllFiles is given the patch work directory and this
                                    // patch's module workspace paths; whatever it puts into
                                    // willDeleteFiles is deleted by the task below.
                                    final List<File> willDeleteFiles = new ArrayList<File>();
                                    DPFileUtil.listAllFiles(DexPatchManager.getInstance()
                                            .getPatchWorkDir(), willDeleteFiles, allPatchFiles,
                                            false);

                                    if (willDeleteFiles.size() > 0) {
                                        Runnable fileCleaner = new Runnable() {
                                            @Override
                                            public void run() {
                                                for (File file : willDeleteFiles) {
                                                    DPFileUtil.deleteDir(file);
                                                }
                                            }
                                        };
                                        // Deletion runs on the file executor, so it does not
                                        // happen while PATCH_PROCESS_LOCK is held here.
                                        ThreadUtil.getFileExecutor().submit(fileCleaner);
                                    }

                                    List<PatchInfo> patches = new ArrayList<PatchInfo>();
                                    patches.add(patchInfo);
                                    DexPatchManager.getInstance().triggerKillPureProcesses(patches,
                                            true);
                                } else {
                                    List<PatchInfo> patches = new ArrayList<PatchInfo>();
                                    patches.add(patchInfo);
                                    DexPatchManager.getInstance().triggerKillPureProcesses(patches,
                                            false);
                                }
                            }
                        }
                    } else {
                        // A patch that is still preparing keeps its file on disk; ToolsUtil only
                        // records the file for deletion.
                        ToolsUtil.getInstance().recordPatchFileToDelete(
                                DexPatchManager.getInstance().getContext(), patchInfo.getFile());
                    }

                    throw new DPException("PatchPrepareRunnable: eliminated");
                }
            }
        }

        /**
         * Steps run in order: wait, validate, then prepare each unprepared module. ASSERT_VALID is
         * called before each step, so an elimination during the wait or between modules ends the
         * pass by throwing.
         */
        @Override
        public void run() {

            // Stays true unless the final re-check finds an unprepared module or throws. An
            // exception in the try block does not change it, so the finally block decides the
            // outcome by re-checking.
            boolean finalPrepared = true;

            try {

                // Waits for the delay set up by initPrepareDelayEnv in preparePatch;
                // releaseWaitingPatchPreparations calls releasePatchPreparationWaiting on each
                // patch still in preparingPatches.
                patchInfo.waitForPrepareDelayTime();

                ASSERT_VALID();

                final Set<String> moduleNames = patchInfo.getModuleNames();
                if (moduleNames != null) {
                    ASSERT_VALID();

                    for (String moduleName : moduleNames) {
                        // checkModulePrepared returns true for a module already marked prepared,
                        // and for an unmarked one it checks the files on disk first, so a module
                        // whose files already pass is not prepared again.
                        if (!checkModulePrepared(patchInfo, moduleName)) {
                            ASSERT_VALID();

                            if (!DexWorker.prepareDexFiles(DexPatchManager.getInstance()
                                    .getContext(), patchInfo, moduleName)) {
                                DPLogger.e("PatchPrepareRunnable",
                                        "PatchPrepareRunnable: addPatch: prepareDexFiles failed");
                                // Throwing skips the remaining modules; the finally block still
                                // runs the re-check, and the exception propagates after it.
                                throw new DPException(
                                        "PatchPrepareRunnable: DexWorker.prepareDexFiles failed for module="
                                                + moduleName);
                            }
                        }
                    }
                } else {
                    DPLogger.i("PatchPrepareRunnable",
                            "run: no modules in this patch, patchTime:" + patchInfo.getTime());
                }
            } finally {
                // The outcome is decided by re-checking here rather than by whether the try block
                // finished, because a module may already have been prepared before a later one
                // failed.
                synchronized (ToolsUtil.PATCH_PROCESS_LOCK) {
                    // The do-while(false) exists only so that break can leave the re-check early.
                    do {
                        try {
                            final Set<String> moduleNames = patchInfo.getModuleNames();
                            if (moduleNames == null) {
                                break;
                            }

                            // every module is checked so that each one records its prepared state
                            for (String moduleName : moduleNames) {
                                if (!checkModulePrepared(patchInfo, moduleName)) {
                                    finalPrepared = false;
                                }
                            }

                        } catch (Throwable t) {
                            DPLogger.printStackTrace("PatchPrepareRunnable", t,
                                    "check after prepare failed");
                            // A re-check that throws proves nothing, so the patch is not prepared.
                            finalPrepared = false;
                            break;
                        }
                    } while (false);

                    // onPatchPrepared and triggerKillProcess are reached only when every module
                    // passed the re-check; a null module set also counts as prepared.
                    if (finalPrepared) {
                        DexPatchManager.getInstance().getDPContext()
                                .onPatchPrepared(patchInfo.getName());
                        DexPatchManager.getInstance().getDPContext().triggerKillProcess();
                    }

                    // fully set patch info
                    patchInfo.setPrepareCalled(false);
                    // Removing the patch here means releaseWaitingPatchPreparations no longer
                    // reaches it.
                    preparingPatches.remove(patchInfo);
                    DPLogger.i("PatchPrepareRunnable", "preparePatch remove sPreparingPatches: patchInfo" + patchInfo);

                    // Runs after the flags are cleared, so an elimination that happened during
                    // preparation is acted on here; an exception thrown here replaces any
                    // exception from the try block.
                    ASSERT_VALID();
                }
            }
        }

    }

    /**
     * A module already marked prepared returns true at once without any disk checks. Otherwise the
     * checks run in this order: read the meta file, system OTA, runtime environment, origin apk
     * (launch type 1 only), dex files, oat files, then MD5 on releases before Lollipop or ELF
     * format from Lollipop on. The result is stored with setModulePrepared. Invalid arguments and
     * an unreadable meta file break out early and store nothing, so the next call tries again.
     */
    public static boolean checkModulePrepared(PatchInfo patchInfo, String moduleName) {

        boolean result = true;

        do {
            synchronized (ToolsUtil.PATCH_PROCESS_LOCK) {
                // An eliminated patch, a null patch or an empty module name gives false without
                // touching the module's prepared state.
                if (patchInfo == null || patchInfo.isEliminated() || TextUtils.isEmpty(moduleName)) {
                    DPLogger.e(TAG, "checkModulePrepared: param invalid, return false, module="
                            + moduleName);
                    result = false;
                    break;
                }

                if (!patchInfo.isModulePrepared(moduleName)) {

                    result = true;

                    String moduleWorkspacePath = patchInfo.getModuleWorkspacePath(moduleName);
                    File dexMetaFilePath = DPFileUtil.getPatchInfoFile(moduleWorkspacePath);

                    // Reads the module's meta file while holding its lock file; a null result
                    // means the module has no usable record.
                    ModuleInfo moduleInfo = ModuleInfo.readAndCheckPropertyWithLock(
                            dexMetaFilePath,
                            DPFileUtil.getPatchInfoLockFile(moduleWorkspacePath));

                    if (moduleInfo == null) {
                        result = false;
                        DPLogger.e(TAG,
                                "checkModulePrepared: got moduleInfo null, return false, module="
                                        + moduleName);
                        break;
                    }

                    String dexDir = DPFileUtil.getDexDirPath(moduleWorkspacePath);
                    String odexDir = DPFileUtil.getODexDirPath(moduleWorkspacePath);
                    // The oat files listed in the meta file are looked up in whichever directory
                    // getOptimizedDirFor returns for these dex and odex directories.
                    String optimizedDirectory = DPFileUtil.getOptimizedDirFor(new File(dexDir),
                            new File(odexDir));

                    int launchType = patchInfo.getModuleCLType(moduleName);

                    // check OTA valid
                    if (DPSystemUtil.isSystemOTA(moduleInfo.fingerPrint)) {
                        result = false;
                        DPLogger.e(TAG, "checkModulePrepared: got system ota, module=" + moduleName);
                    }

                    if (DPSystemUtil.isRuntimeEnvChange(moduleInfo.runtimeEnv)) {
                        result = false;
                        DPLogger.e(TAG, "checkModulePrepared: got RuntimeEnvChange, module="
                                + moduleName);
                    }

                    if (result) {
                        String originDexFilePath = null;
                        // For launch type 1 the origin apk path recorded at preparation must equal
                        // the context's current path exactly. For example, a recorded path of
                        // /a/base.apk against a current path of /b/base.apk gives false.
                        if (launchType == 1) {
                            originDexFilePath = DexPatchManager.getInstance().getDPContext()
                                    .getOriginDexFilePath(moduleName);
                        }

                        // check origin apk
                        if (launchType == 1) {
                            result = moduleInfo.originApk.equals(originDexFilePath);
                        }
                    }

                    if (result) {

                        // A missing or empty dex list counts as not prepared. The loop does not
                        // stop at the first bad file, so every illegal dex file is logged.
                        if (moduleInfo.dexFiles != null && moduleInfo.dexFiles.length > 0) {
                            for (String dexFile : moduleInfo.dexFiles) {
                                File dex = new File(dexDir, dexFile);

                                DPLogger.i(TAG, String.format(Locale.getDefault(),
                                        "checkModulePrepared: check dex file exist: %s, size %d",
                                        dex.getPath(), dex.length()));

                                if (!DPFileUtil.isLegalFile(dex)) {
                                    result = false;
                                    DPLogger
                                            .i(TAG,
                                                    String.format(
                                                            Locale.getDefault(),
                                                            "checkModulePrepared: not a legal dex file: %s, size %d, set prepared false",
                                                            dex.getPath(), dex.length()));
                                }
                            }
                        } else {
                            result = false;
                        }
                    }

                    if (result) {
                        // A missing or empty oat list counts as not prepared. Otherwise each
                        // listed oat file must pass isLegalFile in the optimized directory, and
                        // the failing ones are collected in brokenDexOptFiles.
                        if (moduleInfo.oatFiles != null && moduleInfo.oatFiles.length > 0) {

                            List<File> brokenDexOptFiles = new ArrayList<File>();
                            // check oat
                            for (String oatFile : moduleInfo.oatFiles) {
                                File oat = new File(optimizedDirectory, oatFile);
                                final boolean oatExists = DPFileUtil.isLegalFile(oat);
                                result = result && oatExists;

                                DPLogger.i(
                                        TAG,
                                        String.format(Locale.getDefault(),
                                                "checkModulePrepared: check dex optimizer file exist: %s, size %d",
                                                oat.getPath(), oat.length()));

                                if (!oatExists) {
                                    DPLogger.e(TAG, String.format(Locale.getDefault(),
                                            "checkModulePrepared: dex optimizer file %s is not legal, set prepared false",
                                            oat.getName()));

                                    brokenDexOptFiles.add(oat);
                                }
                            }

                            if (!brokenDexOptFiles.isEmpty()) {
                                DPLogger.e(TAG, "checkModulePrepared: check prepared failed, module="
                                        + moduleName);
                                result = false;
                            }

                            // on Android L or later, oatMd5 not needed
                            if (result && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                // check md5 is valid
                                for (int i = 0; i < moduleInfo.oatFiles.length; ++i) {
                                    // Oat files are matched to MD5 values by index, and the first
                                    // missing or mismatched value stops the loop.
                                    final String oatFile = moduleInfo.oatFiles[i];
                                    final File oat = new File(optimizedDirectory, oatFile);

                                    DPLogger.i(
                                            TAG,
                                            String.format(Locale.getDefault(),
                                                    "checkModulePrepared: check dex optimizer file md5: %s, size %d",
                                                    oat.getName(), oat.length()));

                                    String expectedMd5 = null;
                                    // If there are fewer MD5 entries than oat files, the extra
                                    // files get null. For example, with three oat files and two
                                    // values the third gets null; only a value accepted by
                                    // checkIfMd5Valid reaches the equals call.
                                    if (i < moduleInfo.oatFilesMd5.length) {
                                        expectedMd5 = moduleInfo.oatFilesMd5[i];
                                    }

                                    if (!DPFileUtil.checkIfMd5Valid(expectedMd5)) {
                                        result = false;
                                        DPLogger.e(
                                                TAG,
                                                String.format(
                                                        Locale.getDefault(),
                                                        "checkModulePrepared: dex optimizer file %s md5 is not right",
                                                        oat.getName()));
                                        break;
                                    }

                                    String oatFileMd5 = DPFileUtil.getMD5(oat);
                                    if (!expectedMd5.equals(oatFileMd5)) {
                                        result = false;
                                        DPLogger.e(
                                                TAG,
                                                String.format(
                                                        Locale.getDefault(),
                                                        "checkModulePrepared: dex optimizer file %s md5 is not right",
                                                        oat.getName()));
                                        break;
                                    }
                                }
                            }

                            // on Android L or later, check elf format of optimized file
                            if (result && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // checkFail keeps the last ELF parse error and becomes the cause
                                // of the logged exception.
                                Throwable checkFail = null;
                                // check elf of oat is valid
                                for (String oatFileName : moduleInfo.oatFiles) {
                                    final File oatFile = new File(optimizedDirectory, oatFileName);
                                    DPLogger.i(
                                            TAG,
                                            String.format(Locale.getDefault(),
                                                    "checkModulePrepared: check dex optimizer file format: %s, size %d",
                                                    oatFile.getName(), oatFile.length()));
                                    try {
                                        // only files whose magic marks them as ELF are parsed
                                        if (DPElfFile.getFileTypeByMagic(oatFile) != DPElfFile.FILE_TYPE_ELF) {
                                            continue;
                                        }
                                    } catch (Throwable e) {
                                        // An oat file whose magic cannot be read counts as broken,
                                        // but leaves checkFail unchanged.
                                        brokenDexOptFiles.add(oatFile);
                                        continue;
                                    }

                                    DPElfFile elfFile = null;
                                    try {
                                        // Building a DPElfFile parses the file, so a constructor
                                        // failure marks the oat file as broken.
                                        elfFile = new DPElfFile(oatFile);
                                    } catch (Throwable e) {
                                        checkFail = e;
                                        DPLogger.e(TAG, String.format(Locale.getDefault(),
                                                "checkModulePrepared: dex optimizer file %s is not elf format",
                                                oatFile.getName()));
                                        brokenDexOptFiles.add(oatFile);
                                    } finally {
                                        // elfFile is still null when the constructor failed, so
                                        // closeQuietly is also called with null.
                                        DPFileUtil.closeQuietly(elfFile);
                                    }
                                }

                                // Earlier broken files already set result to false and skip this
                                // block, so any entries here come from the ELF pass.
                                if (!brokenDexOptFiles.isEmpty()) {
                                    final Exception excp = checkFail != null ? new DPException(
                                            "CHECK_DEX_OAT_FORMAT_FAIL", checkFail)
                                            : new DPException("CHECK_DEX_OAT_FORMAT_FAIL");
                                    DPLogger.printStackTrace(TAG, excp,
                                            "waitAndCheckDexOptFile: failed");
                                    result = false;
                                }
                            }

                        } else {
                            result = false;
                        }
                    }

                    DPLogger.e(TAG, "checkModulePrepared: " + result + ", module=" + moduleName);

                    // A stored false leaves the module unmarked, so a later call runs every check
                    // again; only true is returned early afterwards.
                    patchInfo.setModulePrepared(moduleName, result);

                }
            }
        } while (false);

        return result;
    }

    /**
     * Loads a prepared module into the app and returns false if it is not prepared or loading
     * fails. The patch is marked in use before loading, and ASSERT_VALID then skips the work-dir
     * cleanup for it. Launch type 0 loads through DexLoader.loadDPJars into the Application; any
     * other type calls customPatch with the given base class loader. On ART with merge enabled,
     * the single dexpatch_merged.jar is loaded; otherwise every .dex file in the module's dex
     * directory is loaded.
     */
    public static boolean loadModulePatch(PatchInfo patchInfo, String moduleName,
            ClassLoader baseClassLoader) {

        if (!checkModulePrepared(patchInfo, moduleName)) {
            DPLogger.i(TAG, "loadModulePatch: failed, module not prepared");
            return false;
        }

        synchronized (ToolsUtil.PATCH_PROCESS_LOCK) {
            // The in-use flag stays set even if the loading below fails.
            patchInfo.setInUse(true);
            DexPatchManager.getInstance().getDPContext().beforeModulePatchLoad(moduleName);
        }

        String moduleWorkspacePath = patchInfo.getModuleWorkspacePath(moduleName);

        int launchType = patchInfo.getModuleCLType(moduleName);

        boolean patched = true;

        do {
            if (launchType == 0) {
                // The merged jar is used only on ART; on other runtimes the plain dex files are
                // loaded.
                if (DPSystemUtil.isVmArt() && patchInfo.isModuleUseMerge(moduleName)) {

                    File input = new File(moduleWorkspacePath + "/dex", "dexpatch_merged.jar");
                    List<File> inputFiles = new ArrayList<File>();
                    inputFiles.add(input);

                    Context appContext = DexPatchManager.getInstance().getContext();

                    // getApplicationContext can return null, so the context itself is used when it
                    // is an Application; otherwise loading is abandoned with false.
                    Application application = (Application) appContext.getApplicationContext();
                    if (application == null) {
                        if (appContext instanceof Application) {
                            application = (Application) appContext;
                        } else {
                            DPLogger.i(TAG,
                                    "loadModulePatch: cannot find application object");
                            patched = false;
                            break;
                        }
                    }

                    // The dex-image option comes from the module settings only on this merged
                    // path; the plain-dex path below always passes false.
                    boolean success = DexLoader.loadDPJars(application, inputFiles,
                            moduleWorkspacePath, "odex",
                            patchInfo.isModuleEnableDexImage(moduleName));
                    if (!success) {
                        DPLogger.i(TAG,
                                "loadModulePatch: loadDPJars failed");
                        patched = false;
                        break;
                    }
                } else {
                    File patchDir = new File(moduleWorkspacePath, "dex");
                    List<File> inputFiles = new ArrayList<File>();
                    // Only names ending in .dex are taken, and listFiles gives them in no
                    // guaranteed order.
                    for (File patchFile : patchDir.listFiles()) {
                        if (patchFile.getName().endsWith(".dex")) {
                            inputFiles.add(patchFile);
                        }
                    }

                    Context appContext = DexPatchManager.getInstance().getContext();

                    Application application = (Application) appContext.getApplicationContext();
                    if (application == null) {
                        if (appContext instanceof Application) {
                            application = (Application) appContext;
                        } else {
                            DPLogger.i(TAG,
                                    "loadModulePatch: cannot find application object");
                            patched = false;
                            break;
                        }
                    }

                    boolean success = DexLoader.loadDPJars(application, inputFiles,
                            moduleWorkspacePath, "odex", false);
                    if (!success) {
                        DPLogger.i(TAG,
                                "loadModulePatch: loadDPJars failed");
                        patched = false;
                        break;
                    }
                }
            } else {
                // Non-zero launch types hand the files and the odex path to customPatch with the
                // caller's base class loader, and its return value becomes the result.
                if (DPSystemUtil.isVmArt() && patchInfo.isModuleUseMerge(moduleName)) {

                    List<File> inputFiles = new ArrayList<File>();
                    inputFiles.add(new File(moduleWorkspacePath + "/dex/dexpatch_merged.jar"));
                    patched = DexPatchManager
                            .getInstance()
                            .getDPContext()
                            .customPatch(baseClassLoader, inputFiles,
                                    moduleWorkspacePath + "/odex");
                } else {

                    File patchDir = new File(moduleWorkspacePath, "dex");
                    List<File> inputFiles = new ArrayList<File>();
                    for (File patchFile : patchDir.listFiles()) {
                        if (patchFile.getName().endsWith(".dex")) {
                            inputFiles.add(patchFile);
                        }
                    }

                    patched = DexPatchManager
                            .getInstance()
                            .getDPContext()
                            .customPatch(baseClassLoader, inputFiles,
                                    moduleWorkspacePath + "/odex");
                }
            }
        } while (false);

        return patched;
    }

    /**
     * Returns null for a null or eliminated patch, and returns the stored future while the patch
     * is preparing, so a repeated call with a different scene changes nothing. Otherwise it
     * registers the patch, derives the prepare delay from the scene's config, submits the runnable
     * and stores the future on the patch. The check and the submission happen under
     * PATCH_PROCESS_LOCK, so a second caller sees the state left by the first.
     */
    public static Future preparePatch(PatchInfo patchInfo, String priorityBoost) {

        synchronized (ToolsUtil.PATCH_PROCESS_LOCK) {
            if (patchInfo == null || patchInfo.isEliminated()) {
                DPLogger.e(TAG, "preparePatch: patchInfo null or eliminated");
                return null;
            }

            if (patchInfo.isPreparing()) {
                DPLogger.e(TAG, "preparePatch: isPreparing patchInfo=" + patchInfo + ", scene="
                        + priorityBoost);
                return patchInfo.getPrepareFuture();
            }

            DPLogger.e(TAG, "preparePatch: patchInfo=" + patchInfo + ", scene=" + priorityBoost);
            // The patch is added before submission so releaseWaitingPatchPreparations can reach it
            // during its wait; the runnable's finally block removes it.
            preparingPatches.add(patchInfo);
            DPLogger.i(TAG, "preparePatch add sPreparingPatches: patchInfo" + patchInfo);

            patchInfo.initPrepareDelayEnv(DPConfigUtil.getPreparePatchConfig(priorityBoost));

            final Future preparationFuture = ThreadUtil.getPatchExecutor().submit(
                    new PatchPrepareRunnable(patchInfo));

            patchInfo.setPrepareFuture(preparationFuture);

            return preparationFuture;
        }
    }

    /**
     * Iteration holds the set's own monitor, as Collections.synchronizedSet requires. Any
     * Throwable is logged and not rethrown.
     */
    public static void releaseWaitingPatchPreparations() {
        try {
            synchronized (preparingPatches) {
                for (PatchInfo patchInfo : preparingPatches) {
                    patchInfo.releasePatchPreparationWaiting();
                }
            }
        } catch (Throwable t) {
            DPLogger.printStackTrace(TAG, t, "releaseWaitingPatchPreparations warn.");
        }
    }

    /**
     * Checks every module without stopping early, so each module records its state, then either
     * starts preparation with the launch scene or reports the patch prepared at once. A null
     * module set counts as prepared, and the future from preparePatch is discarded.
     */
    public static void trigPatchPreparation(PatchInfo patchInfo) {

        synchronized (ToolsUtil.PATCH_PROCESS_LOCK) {
            if (patchInfo == null || patchInfo.isEliminated()) {
                DPLogger.e(TAG, "trigPatchPreparation: param invalid, return false");
                return;
            }

            boolean prepared = true;

            final Set<String> modules = patchInfo.getModuleNames();
            if (modules != null) {
                Iterator<String> iter = modules.iterator();
                // every module is checked so that each one records its prepared state
                while (iter.hasNext()) {
                    String module = iter.next();
                    if (!checkModulePrepared(patchInfo, module)) {
                        prepared = false;
                    }
                }
            }

            DPLogger.e(TAG, "trigPatchPreparation: prepared=" + prepared);

            if (!prepared) {

                preparePatch(patchInfo, "launch");

            } else {
                DexPatchManager.getInstance().getDPContext()
                        .onPatchPrepared(patchInfo.getName());
            }
        }
    }
}
