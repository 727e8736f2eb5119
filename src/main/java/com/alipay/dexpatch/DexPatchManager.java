package com.alipay.dexpatch;

import android.content.Context;
import android.text.TextUtils;

import com.alipay.dexpatch.patch.PatchInfo;
import com.alipay.dexpatch.patch.PatchInfoFactory;
import com.alipay.dexpatch.patch.PatchWorker;
import com.alipay.dexpatch.patch.SecurityChecker;
import com.alipay.dexpatch.util.DPCompat;
import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.dexpatch.util.DPLogger;
import com.alipay.dexpatch.util.DPSystemUtil;
import com.alipay.dexpatch.util.ToolsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Holds the dex patches of this app (files under DPFileUtil.getPatchFileDir), accepts new ones,
 * has them prepared by PatchWorker and loads their prepared modules. Only the newest patch is
 * kept: a newer one eliminates the older. Patch state changes under ToolsUtil.PATCH_PROCESS_LOCK.
 */
public class DexPatchManager {

    private static final String TAG = "DexP.Manager";

    /**
     * Created lazily under the class lock. All state lives in this one object.
     */
    private static DexPatchManager instance;

    private Context context;
    private DexPatchContext dpContext;
    private String appVersion;
    private boolean debuggable;
    private boolean inited;
    private final List<PatchInfo> patches = new ArrayList<PatchInfo>();

    public static synchronized DexPatchManager getInstance() {
        if (instance == null) {
            instance = new DexPatchManager();
        }
        return instance;
    }

    /**
     * Binds the manager to this context; a second call rebinds it, and the patches are read again
     * by the next ensureInit.
     */
    public synchronized void init(Context context, DexPatchContext dpContext, String appVersion,
                                  boolean debuggable) {
        // The fields are set outside the patch lock. Only the patch list and inited are reset
        // under it, so an ensureInit running at the same time never sees a half-cleared list.
        this.context = context;
        this.dpContext = dpContext;
        this.appVersion = appVersion;
        this.debuggable = debuggable;
        synchronized (ToolsUtil.PATCH_PROCESS_LOCK) {
            patches.clear();
            inited = false;
        }
        DPLogger.i(TAG, "init: appVersion=" + appVersion + ", debuggable=" + debuggable);
    }

    public Context getContext() {
        return context;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public DexPatchContext getDPContext() {
        return dpContext;
    }

    public File getPatchWorkDir() {
        return DPFileUtil.getPatchWorkspaceDir(context);
    }

    private SecurityChecker getSecurityChecker() {
        return ToolsUtil.getInstance().getSecurityChecker(context, debuggable);
    }

    /**
     * Deletes the file and its fingerprint; a file that cannot be deleted now is recorded and
     * removed by a later ensureInit.
     */
    private void deletePatchFile(File file) {
        // deleteDir also handles a single file. The fingerprint entry goes only once the file is
        // gone.
        if (DPFileUtil.deleteDir(file)) {
            getSecurityChecker().removeFingerPrint(file);
        } else {
            ToolsUtil.getInstance().recordPatchFileToDelete(context, file);
        }
    }

    /**
     * Must hold PATCH_PROCESS_LOCK. A preparing patch is only marked and recorded; its
     * preparation deletes it when it stops. Otherwise the file goes now, and the workspaces too
     * unless the patch is loaded in this process.
     */
    private void eliminatePatch(PatchInfo patch) {
        DPLogger.i(TAG, "eliminatePatch: " + patch);
        // Marked before any removal, so a preparation that is still running can see the patch is
        // no longer wanted.
        patch.setEliminated(true);
        patches.remove(patch);
        // The file and the workspaces are left in place for the running preparation. The record
        // makes a later ensureInit delete the file if the preparation does not.
        if (patch.isPreparing()) {
            ToolsUtil.getInstance().recordPatchFileToDelete(context, patch.getFile());
            return;
        }
        // A patch loaded in this process keeps its module workspaces, because its classes were
        // loaded from them. Only the patch file goes.
        if (!patch.isInUse()) {
            for (String module : patch.getModuleNames()) {
                DPFileUtil.deleteDir(new File(patch.getModuleWorkspacePath(module)));
            }
        }
        deletePatchFile(patch.getFile());
    }

    /**
     * Once per init: makes the dirs, removes the files recorded for deletion, and reads back the
     * held patches. A file whose fingerprint does not match, that cannot be read or that is for
     * another client version is deleted; of several patches only the newest stays.
     */
    public void ensureInit() {
        synchronized (ToolsUtil.PATCH_PROCESS_LOCK) {
            if (inited) {
                return;
            }
            File patchDir = DPFileUtil.getPatchFileDir(context);
            File workDir = getPatchWorkDir();
            // inited stays false, so the next call tries again.
            if (patchDir == null || workDir == null) {
                DPLogger.e(TAG, "ensureInit: no data dir");
                return;
            }
            patchDir.mkdirs();
            workDir.mkdirs();

            ToolsUtil tools = ToolsUtil.getInstance();
            // A recorded file that still cannot be deleted stays recorded for the next init.
            for (String path : tools.getPatchFilesToDelete(context)) {
                File file = new File(path);
                if (DPFileUtil.deleteDir(file)) {
                    getSecurityChecker().removeFingerPrint(file);
                    tools.removePatchFileToDelete(context, path);
                }
            }

            patches.clear();
            File[] files = patchDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    PatchInfo patch = null;
                    try {
                        // A fingerprint mismatch leaves patch null, so the file is dropped like
                        // one that throws while being read.
                        if (getSecurityChecker().verifyFingerPrint(file)) {
                            patch = PatchInfoFactory.getPatchInfo(file);
                        }
                    } catch (Throwable t) {
                        DPLogger.printStackTrace(TAG, t, "ensureInit: bad patch " + file);
                    }
                    if (patch == null) {
                        DPLogger.w(TAG, "ensureInit: drop " + file);
                        deletePatchFile(file);
                    } else if (!patch.isTargetClientVersion(appVersion) || !patch.hasDexPatch()) {
                        eliminatePatch(patch);
                    } else {
                        patches.add(patch);
                    }
                }
            }
            // Ascending order puts older patches first (see the compareTo check in addPatch). With
            // three patches, the two oldest are eliminated and the newest stays.
            Collections.sort(patches);
            while (patches.size() > 1) {
                eliminatePatch(patches.get(0));
            }
            inited = true;
            DPLogger.i(TAG, "ensureInit: patches=" + patches);
        }
    }

    /**
     * DexPatch runs on a supported VM with usable patch and workspace dirs.
     */
    public boolean isSupported() {
        if (!DPCompat.isSupported()) {
            return false;
        }
        File patchDir = DPFileUtil.getPatchFileDir(context);
        File workDir = getPatchWorkDir();
        return patchDir != null && workDir != null
                && (patchDir.isDirectory() || patchDir.mkdirs()) && patchDir.canWrite()
                && (workDir.isDirectory() || workDir.mkdirs()) && workDir.canWrite();
    }

    public boolean containDexPatch(String path) {
        if (TextUtils.isEmpty(path) || !DPFileUtil.isLegalFile(new File(path))) {
            return false;
        }
        try {
            return PatchInfoFactory.getPatchInfo(new File(path)).hasDexPatch();
        } catch (Throwable t) {
            DPLogger.printStackTrace(TAG, t, "containDexPatch: " + path);
            return false;
        }
    }

    /**
     * Copies the patch into the patch dir and accepts it when it is signed with the app's key,
     * holds a dex patch for this client version and is newer than the held patch, which it then
     * eliminates; preparation starts at once. With immediately, the call also waits for the
     * preparation and returns whether it finished. Returns false when the patch is rejected.
     */
    public boolean addPatch(String path, boolean immediately) {
        // Runs before the lock is taken, so the held list has been read before it is compared
        // against.
        ensureInit();
        File src = TextUtils.isEmpty(path) ? null : new File(path);
        if (!DPFileUtil.isLegalFile(src)) {
            DPLogger.e(TAG, "addPatch: no file " + path);
            return false;
        }
        Future future;
        synchronized (ToolsUtil.PATCH_PROCESS_LOCK) {
            // Named by content: the same patch maps to the same file and fingerprint entry.
            File dest = new File(DPFileUtil.getPatchFileDir(context), DPFileUtil.getMD5(src) + ".jar");
            PatchInfo patch = null;
            // The same content is already held: no copy, no checks, preparation is only triggered
            // again.
            for (PatchInfo held : patches) {
                if (held.getFile().getAbsolutePath().equals(dest.getAbsolutePath())) {
                    patch = held;
                }
            }
            if (patch == null) {
                try {
                    DPFileUtil.copyFileUsingStream(src, dest);
                    // The signature is checked on the copy, so the checked file is the file that
                    // is kept.
                    if (!getSecurityChecker().verifyApk(dest)) {
                        DPLogger.e(TAG, "addPatch: signature check failed " + path);
                        DPFileUtil.safeDeleteFile(dest);
                        return false;
                    }
                    patch = PatchInfoFactory.getPatchInfo(dest);
                } catch (Throwable t) {
                    DPLogger.printStackTrace(TAG, t, "addPatch: failed " + path);
                    DPFileUtil.safeDeleteFile(dest);
                    return false;
                }
                if (!patch.hasDexPatch() || !patch.isTargetClientVersion(appVersion)) {
                    DPLogger.e(TAG, "addPatch: no dex patch for " + appVersion + ": " + patch);
                    DPFileUtil.safeDeleteFile(dest);
                    return false;
                }
                for (PatchInfo held : patches) {
                    // Only a strictly newer held patch rejects the new one. An equal one
                    // (compareTo 0) is replaced.
                    if (held.compareTo(patch) > 0) {
                        DPLogger.e(TAG, "addPatch: older than held " + held);
                        DPFileUtil.safeDeleteFile(dest);
                        return false;
                    }
                }
                // Iterates over a copy because eliminatePatch removes from patches.
                for (PatchInfo held : new ArrayList<PatchInfo>(patches)) {
                    eliminatePatch(held);
                }
                // The fingerprint is saved only after every check passed; without it, the next
                // ensureInit would delete the file.
                getSecurityChecker().saveFingerPrint(dest, null);
                // The same patch eliminated before lands on this path: its deletion record goes.
                ToolsUtil.getInstance().removePatchFileToDelete(context, dest.getAbsolutePath());
                patches.add(patch);
            }
            // The future may be null; addPatch then returns true without waiting.
            future = PatchWorker.preparePatch(patch, "add");
        }
        // Waits outside the lock, so other patch operations are not held up while preparation
        // runs. A failed wait returns false, but the patch stays held.
        if (immediately && future != null) {
            try {
                future.get();
            } catch (Throwable t) {
                DPLogger.printStackTrace(TAG, t, "addPatch: preparation failed");
                return false;
            }
        }
        return true;
    }

    public void cleanPatches(boolean killPureProcesses, boolean all) {
        cleanPatches(killPureProcesses, all, null);
    }

    /**
     * Eliminates every held patch when all is set, otherwise those not for this client version;
     * with all unset, files in the patch dir that no held patch owns are deleted too. The file at
     * keepPath is left alone. killPureProcesses kills the pure processes that ran the eliminated
     * patches.
     */
    public void cleanPatches(boolean killPureProcesses, boolean all, String keepPath) {
        ensureInit();
        List<PatchInfo> eliminated = new ArrayList<PatchInfo>();
        synchronized (ToolsUtil.PATCH_PROCESS_LOCK) {
            // Absolute paths on both sides, so "a/../p.jar" and "p.jar" match. An empty keepPath
            // keeps nothing.
            String keep = TextUtils.isEmpty(keepPath) ? null : new File(keepPath).getAbsolutePath();
            List<String> heldPaths = new ArrayList<String>();
            for (PatchInfo patch : new ArrayList<PatchInfo>(patches)) {
                String patchPath = patch.getFile().getAbsolutePath();
                // keepPath protects a patch even when all is set.
                if (!patchPath.equals(keep) && (all || !patch.isTargetClientVersion(appVersion))) {
                    eliminatePatch(patch);
                    eliminated.add(patch);
                } else {
                    heldPaths.add(patchPath);
                }
            }
            // With all set, every held patch is gone, so the stray-file sweep is skipped.
            File[] files = all ? null : DPFileUtil.getPatchFileDir(context).listFiles();
            if (files != null) {
                for (File file : files) {
                    String filePath = file.getAbsolutePath();
                    // heldPaths holds the retained patches, so their files survive the sweep.
                    if (!filePath.equals(keep) && !heldPaths.contains(filePath)) {
                        deletePatchFile(file);
                    }
                }
            }
        }
        DPLogger.i(TAG, "cleanPatches: all=" + all + ", keep=" + keepPath + ", eliminated=" + eliminated);
        // Killing happens after the lock is released.
        if (killPureProcesses && !eliminated.isEmpty()) {
            triggerKillPureProcesses(eliminated, true);
        }
    }

    public void trigPreparePatch() {
        ensureInit();
        List<PatchInfo> held;
        synchronized (ToolsUtil.PATCH_PROCESS_LOCK) {
            // A snapshot, so preparation is triggered without holding the lock.
            held = new ArrayList<PatchInfo>(patches);
        }
        for (PatchInfo patch : held) {
            PatchWorker.trigPatchPreparation(patch);
        }
    }

    /**
     * Collects the processes the patches run in ("RProcesses"). With killNow they are killed at
     * once through the context; otherwise a patch is still loaded here, so the app is asked to
     * restart, which takes those processes with it.
     */
    public void triggerKillPureProcesses(List<PatchInfo> patchList, boolean killNow) {
        List<String> processNames = new ArrayList<String>();
        for (PatchInfo patch : patchList) {
            for (String name : patch.getPatchNames()) {
                List<String> running = patch.getRunningProcesses(name);
                // A name with no recorded processes contributes nothing. Duplicate process names
                // are passed on as they are.
                if (running != null) {
                    processNames.addAll(running);
                }
            }
        }
        DPLogger.i(TAG, "triggerKillPureProcesses: " + processNames + ", killNow=" + killNow);
        if (killNow) {
            dpContext.triggerKillPureProcesses(processNames);
        } else {
            dpContext.triggerKillProcess();
        }
    }

    /**
     * Loads the module of every held patch that has it and runs in this process. Returns true if
     * one loaded.
     */
    public boolean loadPatch(String moduleName, ClassLoader baseClassLoader) {
        ensureInit();
        List<PatchInfo> held;
        synchronized (ToolsUtil.PATCH_PROCESS_LOCK) {
            held = new ArrayList<PatchInfo>(patches);
        }
        String processName = DPSystemUtil.getProcessName();
        boolean loaded = false;
        // A patch that throws is logged and skipped; the remaining patches are still tried.
        for (PatchInfo patch : held) {
            if (patch.hasModulePatch(moduleName) && patch.shouldRunOnProcess(moduleName, processName)) {
                try {
                    if (PatchWorker.loadModulePatch(patch, moduleName, baseClassLoader)) {
                        loaded = true;
                    }
                } catch (Throwable t) {
                    DPLogger.printStackTrace(TAG, t, "loadPatch failed: " + patch);
                }
            }
        }
        DPLogger.i(TAG, "loadPatch: module=" + moduleName + ", loaded=" + loaded);
        return loaded;
    }
}
