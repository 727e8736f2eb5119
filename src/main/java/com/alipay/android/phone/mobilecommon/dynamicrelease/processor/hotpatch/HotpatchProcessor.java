/*
 * Installs and rolls back hot patches that may carry andfix, instant-run and dex patch content,
 * coordinating three patch managers, the log context that holds the active patch version,
 * description and bundle version, and a "DynamicRelease" SharedPreferences record.
 * processDynamicRelease takes the first entity to update, saves it to a cache file so
 * restoreHotpatchState can replay an interrupted apply on a later start, and calls applyHotpatch;
 * otherwise it takes the first entity to delete and calls rollback. A patch or rollback that is
 * not made active at once is written to preferences under "andfix" or "dexpatch".
 * monitorAndfixSuccess or monitorDexPatchSuccess later reads that record, commits or reverts the
 * log-context version, reports the outcome and removes the record. Apply and rollback may set a
 * restart flag and resume process killing, and repeat those steps on a background thread after 5
 * seconds.
 */
package com.alipay.android.phone.mobilecommon.dynamicrelease.processor.hotpatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.alipay.android.phone.mobilecommon.dynamicrelease.DynamicReleaseBehaveLogger;
import com.alipay.android.phone.mobilecommon.dynamicrelease.DynamicReleaseContext;
import com.alipay.android.phone.mobilecommon.dynamicrelease.DynamicReleaseProcessor;
import com.alipay.android.phone.mobilecommon.dynamicrelease.KillProcess;
import com.alipay.android.phone.mobilecommon.dynamicrelease.aidl.DynamicReleaseEntity;
import com.alipay.android.phone.mobilecommon.dynamicrelease.aidl.DynamicReleaseProcessResult;
import com.alipay.dexpatch.DexPatchManager;
import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.euler.andfix.AlipayAndfixManager;
import com.alipay.instantrun.InstantRunManager;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.quinox.asynctask.AsyncTaskExecutor;
import com.alipay.mobile.quinox.utils.TraceLogger;
import com.alipay.mobile.quinox.utils.bytedata.ByteOrderDataUtil;
import com.alipay.mobileappcommon.biz.rpc.dynamic.model.wrapper.DynamicResourceBizType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 热补丁功能处理器
 *
 */
public class HotpatchProcessor implements DynamicReleaseProcessor {

    /**
     * Name of the file under the app's files directory that holds the pending patch record.
     * storeHotpatchState writes it before an apply and applyHotpatch deletes it when it finishes,
     * so finding it on a later start means an apply did not complete.
     */
    public static final String              HOTPACH_CACHE           = "hotpach.cache";

    /**
     * Used for the files directory, the "DynamicRelease" preferences and KillProcess; the delayed
     * runnables also read it through the outer instance.
     */
    private final Context                   context;

    public HotpatchProcessor(final Context context) {
        this.context = context;
    }

    /**
     * Removes the pending patch record so restoreHotpatchState has nothing to replay. When
     * delete() returns false, deleteOnExit asks the JVM to remove the file when it exits instead.
     */
    public static void clearHotpatchState(Context context) {
        File hotpatchCache = new File(context.getFilesDir(), HotpatchProcessor.HOTPACH_CACHE);
        if (hotpatchCache.exists()) {
            LoggerFactory.getTraceLogger().debug("DynamicRelease",
                "clearHotpatchState() : " + hotpatchCache);
            if (!hotpatchCache.delete()) {
                hotpatchCache.deleteOnExit();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.alipay.android.phone.mobilecommon.dynamicrelease.DynamicReleaseProcessor#processDynamicRelease(java.util.List, java.util.List)
     */
    @Override
    public boolean processDynamicRelease(final List<DynamicReleaseEntity> toDelete,
                                         final List<DynamicReleaseEntity> toUpdate) {
        // 在成功应用新版本之前，暂停重要的应用后台进程的回收。
        KillProcess.getInstance(context).pauseKillProcess();
        // When both lists are null or empty, nothing is applied or rolled back and false is
        // returned.
        boolean success = false;
        if (toUpdate != null && !toUpdate.isEmpty()) {
            // 应用新版本，只取第一个版本。
            final DynamicReleaseEntity de = toUpdate.get(0);
            // The record is written before applying, so if the process dies during applyHotpatch
            // the next restoreHotpatchState call can retry the same version, path and description;
            // applyHotpatch clears it at the end.
            HotpatchProcessor.storeHotpatchState(context, de.getDynamicReleaseVersion(),
                de.getLocation(), de.getIssueDesc());

            // Only the update branch runs when toUpdate has entries; toDelete is then ignored even
            // if it is not empty.
            success = applyHotpatch(de);
        } else if (toDelete != null && !toDelete.isEmpty()) {
            final DynamicReleaseEntity de = toDelete.get(0);
            // A quickRollback value of 1 selects an immediate rollback and any other value a
            // deferred one. Example: an entity with quickRollback 1 leads to rollback(true, de);
            // one with 0 leads to rollback(false, de), which records "0" under "andfix" and waits
            // for the monitor.
            success = 1 == de.getQuickRollback();
            success = rollback(success, de);
        }
        return success;
    }

    /**
     * Cleans old patches, inspects the patch at de's location for andfix, instant-run and dex
     * content, adds each kind found, and then chooses between activating now (log context updated,
     * success logged) and recording the version in preferences for a monitor to confirm later.
     * Also decides whether a restart flag is set and whether process killing resumes, and returns
     * whether every kind found was added.
     */
    protected boolean applyHotpatch(DynamicReleaseEntity de) {
        // Drops any pending monitor record left by an earlier patch before this apply may write a
        // new one.
        cleanMonitorXXRecord(context, "applyHotpatch");
        final String newHotpatchVersion = de.getDynamicReleaseVersion();
        final String newHotpatchDesc = de.getIssueDesc();
        // Taken from the patch file's description; "-" when there is none or reading it fails.
        final String newHotpatchBundleVersion = getPatchDescription(de.getLocation());
        final String curHotpatchVersion = LoggerFactory.getLogContext().getHotpatchVersion();
        final String curHotpatchDesc = LoggerFactory.getLogContext().getHotpatchDesc();
        final String curHotpatchBundleVersion = LoggerFactory.getLogContext()
            .getHotpatchBundleVersion();

        int version = Build.VERSION.SDK_INT;
        SharedPreferences sp = context.getSharedPreferences("DynamicRelease",
            Context.MODE_PRIVATE);
        // Immediate activation defaults to allowed and is then turned off in two cases below.
        // Example: a current version of "3" disables it; so does SDK 24 or later; only an empty or
        // "0" current version on an SDK below N keeps it on.
        boolean isForce = sp.getBoolean("hotpatch_isforce", true);
        if (isForce && (!TextUtils.isEmpty(curHotpatchVersion) && !TextUtils.equals(curHotpatchVersion, "0"))) {
            LoggerFactory.getTraceLogger().warn(
                    "DynamicRelease",
                    "isForce = false : curHotpatchVersion=" + curHotpatchVersion
                            + ", is not empty.");
            isForce = false;
        }
        if (isForce && version >= Build.VERSION_CODES.N) {
            LoggerFactory.getTraceLogger().warn(
                    "DynamicRelease",
                    "isForce = false : Build.VERSION.SDK_INT="
                            + Build.VERSION.SDK_INT);
            isForce = false;
        }
        LoggerFactory.getTraceLogger().debug(
                "DynamicRelease",
                "applyHotPatch(isForce=" + isForce + "), " + "newHotpatchVersion="
                        + newHotpatchVersion + ", curHotpatchVersion=" + curHotpatchVersion
                        + ", newHotpatchDesc=" + newHotpatchDesc + ", curHotpatchDesc="
                        + curHotpatchDesc + ", newHotpatchBundleVersion="
                        + newHotpatchBundleVersion + ", curHotpatchBundleVersion="
                        + curHotpatchBundleVersion);
        boolean andfixAdded = false;
        boolean dexAdded = false;
        boolean instantRunAdded = false;
        boolean hasAndfixInstantPatch = false;
        boolean hasInstantPatch = false;
        boolean needRestart = false;
        boolean success = false;
        // Dex patch work is done only in the main process; elsewhere dexExist stays false, so the
        // dex part of the later success and restart rules does not apply.
        boolean isMainProcess = LoggerFactory.getProcessInfo().isMainProcess();
        boolean dexExist = false;
        boolean andfixExist = false;

        try {
            // Each manager cleans its patches before the new patch is inspected; the dex manager
            // does so only in the main process and is given the new patch location.
            AlipayAndfixManager.getInstance().getPatchManager().cleanPatches(false);
            InstantRunManager.getInstance().cleanPatches(false);
            if (isMainProcess) {
                DexPatchManager.getInstance().cleanPatches(false, false, de.getLocation());
            }

            andfixExist = AlipayAndfixManager.getInstance().getPatchManager()
                    .containAndFixPatch(de.getLocation());
            if (isMainProcess) {
                dexExist = DexPatchManager.getInstance().containDexPatch(de.getLocation());
            }

            // 第一次安装补丁时，当且仅当isForce为true并且确实是秒补的补丁包，才立即应用新版本。
            if (andfixExist) {
                hasAndfixInstantPatch = AlipayAndfixManager.getInstance().getPatchManager()
                        .hasInstantPatch(de.getLocation());
                // Andfix counts as instant only when forcing is still allowed and the patch
                // reports an instant part.
                hasAndfixInstantPatch = isForce && hasAndfixInstantPatch;
            }
            // From here isForce is true only when forcing was allowed and the andfix content is
            // instant. Example: forcing allowed but no andfix content gives false, so andfix would
            // be added without immediate loading.
            isForce = isForce && hasAndfixInstantPatch;
            boolean containInstantRunPatch = InstantRunManager.getInstance()
                .containInstantRunPatch(de.getLocation());
            if (containInstantRunPatch) {
                hasInstantPatch = InstantRunManager.getInstance().hasInstantPatch(de.getLocation());
            }
            // Read before the patch is added; the flag bit returned by addNewPatch can also turn
            // it on below.
            boolean instantRunNeedRestart = InstantRunManager.getInstance().needRestartProcess(
                de.getLocation());
            // The log context takes the new version before any add call, so the catch block can
            // put back the previous values if an add throws.
            if (isForce || hasInstantPatch) {
                LoggerFactory.getLogContext().setHotpatchVersion(newHotpatchVersion);
                LoggerFactory.getLogContext().setHotpatchDesc(newHotpatchDesc);
                LoggerFactory.getLogContext().setHotpatchBundleVersion(newHotpatchBundleVersion);
            }
            // Starts at 1 so that when there is no andfix content the later restart rule has no
            // andfix result to act on; with andfix content, any result other than 1 asks for a
            // restart.
            int andfixResult = 1;
            if (andfixExist) {
                andfixResult = AlipayAndfixManager.getInstance().getPatchManager()
                    .addNewPatch(de.getLocation(), isForce);
                andfixAdded = true;
            }

            if (containInstantRunPatch) {
                // Instant-run content is loaded immediately when either the andfix part is forced
                // or the instant-run part is itself instant.
                int result = InstantRunManager.getInstance().addNewPatch(de.getLocation(),
                    isForce || hasInstantPatch);
                // 0x100: 需要重启进程；0x10: 补丁已添加
                instantRunNeedRestart = instantRunNeedRestart || (result & 0x100) > 0;
                // The result is read as bit flags. Example: 0x110 means added and restart needed;
                // 0x010 means added with no extra restart; 0x100 alone means not added, so success
                // becomes false.
                instantRunAdded = (result & 0x10) > 0;
            }

            if (dexExist) {
                // 1. 检测dex hotpatch
                // 2. 加载patch
                try {
                    // An init failure is only logged; isSupported then decides whether the dex
                    // patch is used.
                    DexPatchManager.getInstance().ensureInit();
                } catch (Throwable e) {
                    LoggerFactory.getTraceLogger().warn("DexP.HotpatchProcessor", e);
                }

                // 进程级判定是否支持
                if (DexPatchManager.getInstance().isSupported()) {
                    dexAdded = DexPatchManager.getInstance().addPatch(de.getLocation(), false);
                } else {
                    // Treating unsupported dex content as absent removes it from the success rule
                    // and lets the later restart and kill-process logic run as for a patch without
                    // dex content.
                    dexExist = false;
                }
            }
            // Records on the entity whether the patch was made active at once;
            // processDynamicRelease reads this value when the same entity comes back for deletion,
            // where 1 selects an immediate rollback.
            de.setQuickRollback((isForce || hasInstantPatch) ? 1 : 0);
            // Each kind of content present must have been added. Example: andfix present and
            // added, dex present but not added, no instant-run content gives false.
            success = (!andfixExist || andfixAdded)
                && (!dexExist || dexAdded)
                && (!containInstantRunPatch || instantRunAdded);
            // Restart rules in order of priority: an added dex patch needs none here; otherwise an
            // instant-run restart request wins; otherwise an andfix result other than 1 requires
            // one.
            if (dexExist && dexAdded) {
                needRestart = false;
            } else if (instantRunNeedRestart) {
                needRestart = true;
            } else {
                // andfix 添加结果不为1时需要重启
                needRestart = andfixExist && andfixResult != 1;
            }

        } catch (Throwable e) {
            // Undoes the early log-context update, but only if it was made, so a thrown add leaves
            // the previous version in place.
            if (isForce || hasInstantPatch) {
                LoggerFactory.getLogContext().setHotpatchVersion(curHotpatchVersion);
                LoggerFactory.getLogContext().setHotpatchDesc(curHotpatchDesc);
                LoggerFactory.getLogContext().setHotpatchBundleVersion(curHotpatchBundleVersion);
            }
            LoggerFactory.getTraceLogger().error("DynamicRelease", e);
        }

        // hasAndfixInstantPatch already includes isForce, so this is true when either the andfix
        // part was loaded at once or the instant-run part is instant.
        boolean isForceOrInstant = hasAndfixInstantPatch || hasInstantPatch;
        // Process killing resumes only when no restart is needed and there is no supported dex
        // content.
        boolean killProcess = !needRestart && !dexExist;

        boolean delaySetNeedRestart = false;
        boolean delayTrigKillProcess = false;
        if (success) {
            if (isForceOrInstant) {
                // 立即应用。
                DynamicReleaseBehaveLogger.writeLog(DynamicResourceBizType.HOTPATCH.name(),
                        newHotpatchVersion, newHotpatchVersion, 1,
                        "Start|Download|Verify|Success", de.getLogParams());
                // When the description changes, the earlier patch is also logged, with the
                // positions that dropped out of the description, as a version that stopped being
                // used.
                String issue = extractDiffSuffix(curHotpatchDesc, newHotpatchDesc);
                if (!TextUtils.isEmpty(issue)) {
                    Map<String, String> map = de.getLogParams();
                    map.put("issueDesc", issue);
                    DynamicReleaseBehaveLogger.writeLog(
                            DynamicResourceBizType.HOTPATCH.name(), curHotpatchVersion,
                            curHotpatchVersion, 0, "Start|Success",
                            map);
                }
                // After an immediate activation, a foreground event is sent and a report is
                // uploaded under "alivereport".
                LoggerFactory.getLogContext().notifyClientEvent("gotoForeground", null);
                LoggerFactory.getLogContext().upload("alivereport");
            } else {
                // 记录本次补丁，等待稳定性监控的结果
                String patchName = "andfix";
                // The record goes under "dexpatch" only for a dex-only patch, so
                // monitorDexPatchSuccess handles it; any patch with andfix content goes under
                // "andfix" for monitorAndfixSuccess.
                if (dexExist && !andfixExist) {
                    patchName = "dexpatch";
                }
                sp.edit().putString(patchName, newHotpatchVersion)
                        .putString("issueDesc", de.issueDesc)
                        .putString("fromFile", newHotpatchBundleVersion)
                        .putString("clientVersion", "" + LoggerFactory.getLogContext().getProductVersion())
                        .apply();
                LoggerFactory.getTraceLogger().warn("DynamicRelease",
                        "Put " + patchName + "='" + newHotpatchVersion + "', KEY_ISSUEDESC='" + de.issueDesc
                        + "', KEY_FROM_FILE='" + newHotpatchBundleVersion + "', KEY_CLIENT_VERSION='"
                        + LoggerFactory.getLogContext().getProductVersion() + "'. don't load andfix immediately.");
            }
            // Without supported dex content a restart is flagged after every successful apply,
            // including immediate ones.
            if (!dexExist) {
                KillProcess.setNeedRestart(context, true);
                delaySetNeedRestart = true;
            }
            if (needRestart) {
                KillProcess.setNeedRestart(context, true);
                delaySetNeedRestart = true;
            }
            // Undoes the pause made by processDynamicRelease so background processes can be
            // reclaimed again.
            if (killProcess) {
                KillProcess.getInstance(context).resumeKillProcess();
                delayTrigKillProcess = true;
            }
        } else { // failure
            // A failed deferred apply, or any failure with dex content, is logged as a failure and
            // all three managers clean their patches with true; the dex manager is cleaned only in
            // the main process.
            if ((!isForce && !hasInstantPatch) || dexExist) {
                DynamicReleaseBehaveLogger.writeLog(DynamicResourceBizType.HOTPATCH.name(),
                        newHotpatchVersion, newHotpatchVersion, 1,
                        "Start|Download|Verify|Fail", de.getLogParams());
                String issue = extractDiffSuffix(curHotpatchDesc, newHotpatchDesc);
                if (!TextUtils.isEmpty(issue)) {
                    Map<String, String> map = de.getLogParams();
                    map.put("issueDesc", issue);
                    DynamicReleaseBehaveLogger.writeLog(
                            DynamicResourceBizType.HOTPATCH.name(), curHotpatchVersion,
                            curHotpatchVersion, 0, "Start|Fail",
                            map);
                }
                // 应用失败，进行补丁回滚。
                AlipayAndfixManager.getInstance().getPatchManager().cleanPatches(true);
                InstantRunManager.getInstance().cleanPatches(true);
                if (isMainProcess) {
                    DexPatchManager.getInstance().cleanPatches(false, true);
                }
                success = false;
            } else {
                // A failed immediate attempt without dex content is still recorded under "andfix"
                // and reported as success, leaving monitorAndfixSuccess to commit or revert the
                // version.
                sp.edit().putString("andfix", newHotpatchVersion)
                        .putString("issueDesc", de.issueDesc)
                        .putString("fromFile", newHotpatchBundleVersion)
                        .putString("clientVersion", "" + LoggerFactory.getLogContext().getProductVersion())
                        .apply();
                LoggerFactory.getTraceLogger().warn("DynamicRelease",
                        "Put KEY_ANDFIX='" + newHotpatchVersion + "', KEY_ISSUEDESC='" + de.issueDesc
                                + "', KEY_FROM_FILE='" + newHotpatchBundleVersion + "', KEY_CLIENT_VERSION='"
                                + LoggerFactory.getLogContext().getProductVersion() + "'");
                success = true;
            }
            // A restart is flagged on both failure paths.
            KillProcess.setNeedRestart(context, true);
            delaySetNeedRestart = true;
        }
        // The apply has finished, so the pending record must not be replayed by
        // restoreHotpatchState.
        HotpatchProcessor.clearHotpatchState(context);
        if (delaySetNeedRestart || delayTrigKillProcess) {
            // 延时5秒后在子线程再次设置重启标记/恢复进程回收
            final boolean final_delaySetNeedRestart = delaySetNeedRestart;
            final boolean final_delayTrigKillProcess = delayTrigKillProcess;
            // Repeats the chosen steps on a background thread 5 seconds later; each step runs
            // again only if it ran above.
            AsyncTaskExecutor.getInstance().schedule(new Runnable() {
                public void run() {
                    if (final_delaySetNeedRestart)
                        KillProcess.setNeedRestart(HotpatchProcessor.this.context, true);
                    if (final_delayTrigKillProcess)
                        KillProcess.getInstance(HotpatchProcessor.this.context).resumeKillProcess();
                }
            }, "delayKillProcess", 5, TimeUnit.SECONDS);
        }
        return success;
    }

    /**
     * isForce here is the entity's quickRollback flag. With no current patch version nothing
     * happens and false is returned. Otherwise all patches are cleaned; on success an immediate
     * rollback resets the log context to "0", "0" and "-" and resumes process killing, while a
     * deferred one records "0" under "andfix" for monitorAndfixSuccess and flags a restart.
     */
    protected boolean rollback(boolean isForce, DynamicReleaseEntity de) {
        LoggerFactory.getTraceLogger().debug("DynamicRelease",
            "applyRollback(isForce=" + isForce + ")");
        final String curHotpatchVersion = LoggerFactory.getLogContext().getHotpatchVersion();
        final String curHotpatchDesc = LoggerFactory.getLogContext().getHotpatchDesc();
        // Example: a current version of "" or "0" means no patch is active, so the method returns
        // before cleaning, logging or scheduling anything.
        if (TextUtils.isEmpty(curHotpatchVersion) || TextUtils.equals(curHotpatchVersion, "0")) {
            TraceLogger.w("DynamicRelease",
                "No need to rollback hotpatch: curHotpatchVersion=" + curHotpatchVersion);
            return false;
        }

        boolean success = false;
        boolean delaySetNeedRestart = false;
        // Starts true because only the immediate-success path keeps it; both other paths set it to
        // false.
        boolean delayTrigKillProcess = true;
        try {
            AlipayAndfixManager.getInstance().getPatchManager().cleanPatches(true);
            InstantRunManager.getInstance().cleanPatches(true);
            if (LoggerFactory.getProcessInfo().isMainProcess()) {
                DexPatchManager.getInstance().cleanPatches(false, true);
            }
            success = true;
        } catch (Throwable e) {
            LoggerFactory.getTraceLogger().error("DynamicRelease", e);
        }
        if (success) {
            if (isForce) {
                LoggerFactory.getTraceLogger().error("DynamicRelease",
                    "Call PatchManager.rollback() now.");
                // Only the immediate path calls the managers' rollback methods; the deferred path
                // relies on the cleaned patches and a restart.
                AlipayAndfixManager.getInstance().getPatchManager().rollback();
                InstantRunManager.getInstance().rollback();
                Map<String, String> map = de.getLogParams();
                // The report carries the positions of the current description that differ from the
                // entity's, or "0" when extractDiffSuffix finds none.
                String issue = extractDiffSuffix(curHotpatchDesc, de.getIssueDesc());
                if (!TextUtils.isEmpty(issue)) {
                    map.put("issueDesc", issue);
                } else {
                    map.put("issueDesc", "0");
                }
                DynamicReleaseBehaveLogger.writeLog(DynamicResourceBizType.HOTPATCH.name(),
                    curHotpatchVersion, curHotpatchVersion, 0, "Start|Success", map);
                // 应用程序版本不变，仅更新热补丁版本
                LoggerFactory.getLogContext().setHotpatchVersion("0");
                LoggerFactory.getLogContext().setHotpatchDesc("0");
                LoggerFactory.getLogContext().setHotpatchBundleVersion("-");
                KillProcess.getInstance(context).resumeKillProcess();
            } else {
                // 记录本次回滚，等待稳定性监控的结果
                LoggerFactory.getTraceLogger().warn("DynamicRelease", "Don't call PatchManager.rollback() immediately.");
                SharedPreferences sp = context.getSharedPreferences("DynamicRelease",
                    Context.MODE_PRIVATE);
                // "0" under "andfix" is the value monitorAndfixSuccess reads as a rollback;
                // clientVersion ties the record to this product version.
                sp.edit().putString("andfix", "0")
                    .putString("clientVersion", "" + LoggerFactory.getLogContext().getProductVersion())
                    .apply();
                LoggerFactory.getTraceLogger().warn("DynamicRelease", "Put KEY_ANDFIX='0'");
                KillProcess.setNeedRestart(context, true);
                delaySetNeedRestart = true;
                delayTrigKillProcess = false;
            }
        } else {
            // Cleaning threw, so a failure is logged and the managers clean their patches once
            // more before a restart is flagged.
            Map<String, String> map = de.getLogParams();
            String issue = extractDiffSuffix(curHotpatchDesc, de.getIssueDesc());
            if (!TextUtils.isEmpty(issue)) {
                map.put("issueDesc", issue);
            } else {
                map.put("issueDesc", "0");
            }
            DynamicReleaseBehaveLogger.writeLog(DynamicResourceBizType.HOTPATCH.name(),
                    curHotpatchVersion, curHotpatchVersion, 0, "Start|Fail", map);
            // 应用失败，进行补丁回滚。
            AlipayAndfixManager.getInstance().getPatchManager().cleanPatches(true);
            InstantRunManager.getInstance().cleanPatches(true);
            if (LoggerFactory.getProcessInfo().isMainProcess()) {
                DexPatchManager.getInstance().cleanPatches(false, true);
            }
            KillProcess.setNeedRestart(context, true);
            delaySetNeedRestart = true;
            delayTrigKillProcess = false;
        }
        // Same delayed repeat as in applyHotpatch: the restart flag and kill-process resume are
        // re-applied 5 seconds later when they were chosen above.
        if (delaySetNeedRestart || delayTrigKillProcess) {
            // 延时5秒后在子线程再次设置重启标记/恢复进程回收
            final boolean final_delaySetNeedRestart = delaySetNeedRestart;
            final boolean final_delayTrigKillProcess = delayTrigKillProcess;
            AsyncTaskExecutor.getInstance().schedule(new Runnable() {
                public void run() {
                    if (final_delaySetNeedRestart)
                        KillProcess.setNeedRestart(HotpatchProcessor.this.context, true);
                    if (final_delayTrigKillProcess)
                        KillProcess.getInstance(HotpatchProcessor.this.context).resumeKillProcess();
                }
            }, "delayKillProcess", 5, TimeUnit.SECONDS);
        }
        return success;
    }

    /**
     * Writes four strings in a fixed order: version, patch path, issue description, then the
     * product version; restoreHotpatchState reads them back in the same order, so the two must
     * change together. Any existing file is deleted first, and errors are logged and not thrown.
     */
    public static void storeHotpatchState(final Context context, final String drv,
                                          final String filePath, final String issueDesc) {
        BufferedOutputStream bos = null;
        try {
            File hotpatchCache = new File(context.getFilesDir(), HotpatchProcessor.HOTPACH_CACHE);
            if (hotpatchCache.exists()) {
                DPFileUtil.safeDeleteFile(hotpatchCache);
            }

            // A false result throws, which the catch below only logs, leaving no record written.
            if (!hotpatchCache.createNewFile()) {
                throw new IOException("Failed to create new file: " + HotpatchProcessor.HOTPACH_CACHE);
            }
            bos = new BufferedOutputStream(new FileOutputStream(hotpatchCache));
            ByteOrderDataUtil.writeString(bos, drv);
            ByteOrderDataUtil.writeString(bos, filePath);
            ByteOrderDataUtil.writeString(bos, issueDesc);
            ByteOrderDataUtil.writeString(bos, "" + LoggerFactory.getLogContext().getProductVersion());
            bos.flush();
            // The stream is closed here and again in finally. closeQuietly is relied on to tolerate
            // a second close.
            DPFileUtil.closeQuietly(bos);
            LoggerFactory.getTraceLogger().debug(
                "DynamicRelease",
                "storeHotpatchState(context=" + context + ", drv=" + drv + ", filePath="
                        + filePath + ", issueDesc=" + issueDesc + ", productVersion="
                        + LoggerFactory.getLogContext().getProductVersion() + ")");
        } catch (Throwable e) {
            LoggerFactory.getTraceLogger().error("DynamicRelease", e);
        } finally {
            DPFileUtil.closeQuietly(bos);
        }
    }

    /**
     * Replays an apply recorded by storeHotpatchState. It skips when the product version differs
     * from the one recorded, when the recorded version is already the current hotpatch version, or
     * when a file with the patch's name already exists in the "apatch" directory. Example: a path
     * ending in "p.apatch" is checked as files/apatch/p.apatch.
     */
    public static void restoreHotpatchState(final Context context) {
        File fileDir = context.getFilesDir();
        File hotpatchCache = new File(fileDir, HotpatchProcessor.HOTPACH_CACHE);
        if (hotpatchCache.exists()) {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(hotpatchCache));
                String drv = ByteOrderDataUtil.readString(bis);
                String filePath = ByteOrderDataUtil.readString(bis);
                String issueDesc = ByteOrderDataUtil.readString(bis);
                String productVersion = ByteOrderDataUtil.readString(bis);
                // 仅当当前版本与记录的版本一致的情况下才应用热补丁。
                // 补丁文件已存在时不重复应用
                File apatchDir = new File(fileDir, "apatch");
                // check status
                if (!LoggerFactory.getLogContext().getProductVersion().equals(productVersion)) {
                    return;
                }
                if (TextUtils.equals(drv, LoggerFactory.getLogContext().getHotpatchVersion())) {
                    return;
                }
                File file = new File(apatchDir, new File(filePath).getName());
                if (file.exists()) {
                    return;
                }
                LoggerFactory.getTraceLogger().debug("DynamicRelease", "restoreHotpatchState(context="
                        + context + ", drv=" + drv + ", filePath=" + filePath + ", issueDesc="
                        + issueDesc + ", productVersion="
                        + LoggerFactory.getLogContext().getProductVersion() + ")");

                // The recorded version fills the first three constructor arguments and the fourth
                // is null.
                DynamicReleaseEntity de = new DynamicReleaseEntity(drv, drv, drv, null, issueDesc,
                        filePath);
                // Only a successful apply is reported to DynamicReleaseContext, as an update
                // result; applyHotpatch also deletes the cache file on both outcomes.
                if (new HotpatchProcessor(context).applyHotpatch(de)) {
                    List<DynamicReleaseEntity> results = new ArrayList<DynamicReleaseEntity>(1);
                    results.add(de);
                    DynamicReleaseContext.getInstance(context).handleResult(
                        DynamicResourceBizType.HOTPATCH.name(), null, results,
                        DynamicReleaseProcessResult.SUCCESS);
                }
            } catch (Throwable e) {
                LoggerFactory.getTraceLogger().error("DynamicRelease", e);
            } finally {
                DPFileUtil.closeQuietly(bis);
            }
        }
    }

    /**
     * Removes the five keys of a pending monitor record when any of them is present, logging each
     * one found; errors are logged with a warning and not thrown. applyHotpatch calls this before
     * it may write a new record.
     */
    public static void cleanMonitorXXRecord(Context context, String trigger) {
        TraceLogger.d("DynamicRelease", "cleanMonitorXXRecord from trigger:" + trigger);
        try {
            SharedPreferences sp = context.getSharedPreferences("DynamicRelease",
                    Context.MODE_PRIVATE);
            boolean toRemove = false;
            if (sp.contains("dexpatch")) {
                toRemove = true;
                TraceLogger.d("DynamicRelease", "cleanMonitorXXRecord got KEY_DEXPATCH:" + sp.getString("dexpatch", "N/A"));
            }
            if (sp.contains("andfix")) {
                toRemove = true;
                TraceLogger.d("DynamicRelease", "cleanMonitorXXRecord got KEY_ANDFIX:" + sp.getString("andfix", "N/A"));
            }
            if (sp.contains("issueDesc")) {
                toRemove = true;
                TraceLogger.d("DynamicRelease", "cleanMonitorXXRecord got KEY_ISSUEDESC:" + sp.getString("issueDesc", "N/A"));
            }
            if (sp.contains("fromFile")) {
                toRemove = true;
                TraceLogger.d("DynamicRelease", "cleanMonitorXXRecord got KEY_FROM_FILE:" + sp.getString("fromFile", "N/A"));
            }
            if (sp.contains("clientVersion")) {
                toRemove = true;
                TraceLogger.d("DynamicRelease", "cleanMonitorXXRecord got KEY_CLIENT_VERSION:" + sp.getString("clientVersion", "N/A"));
            }
            if (toRemove) {
                sp.edit()
                        .remove("dexpatch")
                        .remove("andfix")
                        .remove("issueDesc")
                        .remove("fromFile")
                        .remove("clientVersion")
                        .apply();
                TraceLogger.d("DynamicRelease", "cleanMonitorXXRecord do clean for trigger:" + trigger);
            } else {
                TraceLogger.d("DynamicRelease", "cleanMonitorXXRecord no need clean for trigger:" + trigger);
            }

        } catch (Throwable e) {
            TraceLogger.w("DynamicRelease", "cleanMonitorXXRecord", e);
        }
    }

    // for dexpatch
    public static void monitorDexPatchSuccess(Context context, Throwable e) {
        // e is null when the dex patch worked. Acts only when a "dexpatch" record exists; when its
        // clientVersion equals the current product version, a "0" version is handled as a rollback
        // and any other version as a new patch, committing to the log context on success or
        // logging failure and cleaning patches on error. The dex record keys are removed at the
        // end even when the versions differ.
        TraceLogger.d("DynamicRelease", "HotpatchProcessor monitorDexPatchSuccess() e is null " + (e == null));
        SharedPreferences sp = context.getSharedPreferences("DynamicRelease",
                Context.MODE_PRIVATE);
        if (!sp.contains("dexpatch")) {
            return;
        }
        TraceLogger.d("DynamicRelease", "HotpatchProcessor monitorDexPatchSuccess() sp.contains(KEY_DEXPATCH) is true");
        String newHotpatchVersion = sp.getString("dexpatch", null);
        String newHotpatchDesc = sp.getString("issueDesc", "");
        String newHotpatchBundleVersion = sp.getString("fromFile", "-");
        String targetClientVersion = sp.getString("clientVersion", "unknown");
        String curHotpatchVersion = LoggerFactory.getLogContext().getHotpatchVersion();
        final String curHotpatchDesc = LoggerFactory.getLogContext().getHotpatchDesc();
        final String curHotpatchBundleVersion = LoggerFactory.getLogContext()
                .getHotpatchBundleVersion();
        String curClientVersion = LoggerFactory.getLogContext().getProductVersion();
        TraceLogger.d("DynamicRelease",
                "monitorDexPatchSuccess() newHotpatchVersion=" + newHotpatchVersion
                        + " vs curHotpatchVersion=" + curHotpatchVersion
                        + " newHotpatchDesc=" + newHotpatchDesc
                        + " vs curHotpatchDesc=" + curHotpatchDesc
                        + " newHotpatchBundleVersion=" + newHotpatchBundleVersion
                        + " vs curHotpatchBundleVersion=" + curHotpatchBundleVersion
                        + " targetClientVersion=" + targetClientVersion
                        + " vs curClientVersion=" + curClientVersion);
        // Starts with the recorded description; the branches below may replace it with the diff
        // from extractDiffSuffix.
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(newHotpatchDesc)) {
            map.put("issueDesc", newHotpatchDesc);
        }
        // With a different client version the recorded patch belongs to another build, so nothing
        // is committed or reported and only the record is cleared.
        if (TextUtils.equals(curClientVersion, targetClientVersion)) {
            if ("0".equals(newHotpatchVersion)) { // 回滚
                if (e == null) {
                    LoggerFactory.getLogContext().setHotpatchVersion("0");
                    LoggerFactory.getLogContext().setHotpatchDesc("0");
                    LoggerFactory.getLogContext().setHotpatchBundleVersion("-");
                    String issue = extractDiffSuffix(curHotpatchDesc, newHotpatchDesc);
                    if (!TextUtils.isEmpty(issue)) {
                        map.put("issueDesc", issue);
                    } else {
                        map.put("issueDesc", "0");
                    }
                    DynamicReleaseBehaveLogger.writeLog(DynamicResourceBizType.HOTPATCH.name(),
                            curHotpatchVersion, curHotpatchVersion, 0, "Start|Success", map);
                    // 执行成功通知dr
                    final List<DynamicReleaseEntity> results = new ArrayList<DynamicReleaseEntity>(1);
                    // Reported in the first list passed to handleResult, with quickRollback set to
                    // 1.
                    DynamicReleaseEntity rdr = new DynamicReleaseEntity(curHotpatchVersion,
                            curHotpatchVersion, curHotpatchVersion, null, null, null);
                    rdr.setQuickRollback(1);
                    results.add(rdr);
                    DynamicReleaseContext.getInstance(context).handleResult(
                            DynamicResourceBizType.HOTPATCH.name(), results, null,
                            DynamicReleaseProcessResult.SUCCESS);
                } else {
                    String issue = extractDiffSuffix(curHotpatchDesc, newHotpatchDesc);
                    if (!TextUtils.isEmpty(issue)) {
                        map.put("issueDesc", issue);
                    } else {
                        map.put("issueDesc", "0");
                    }
                    DynamicReleaseBehaveLogger.writeLog(DynamicResourceBizType.HOTPATCH.name(),
                            curHotpatchVersion, curHotpatchVersion, 0, "Start|Fail", e, map);
                }
            } else {
                if (e == null) {
                    LoggerFactory.getLogContext().setHotpatchVersion(newHotpatchVersion);
                    LoggerFactory.getLogContext().setHotpatchDesc(newHotpatchDesc);
                    LoggerFactory.getLogContext().setHotpatchBundleVersion(newHotpatchBundleVersion);
                    DynamicReleaseBehaveLogger.writeLog(DynamicResourceBizType.HOTPATCH.name(),
                            newHotpatchVersion, newHotpatchVersion, 1, "Start|Download|Verify|Success", map);
                    String issue = extractDiffSuffix(curHotpatchDesc, newHotpatchDesc);
                    if (!TextUtils.isEmpty(issue)) {
                        map.put("issueDesc", issue);
                        DynamicReleaseBehaveLogger.writeLog(DynamicResourceBizType.HOTPATCH.name(),
                                curHotpatchVersion, curHotpatchVersion, 0, "Start|Success", map);
                    }
                    // 执行成功通知dr
                    List<DynamicReleaseEntity> results = new ArrayList<>(1);
                    // Reported in the second list passed to handleResult, with quickRollback 1 so
                    // a later delete of this version rolls back at once.
                    DynamicReleaseEntity de = new DynamicReleaseEntity(newHotpatchVersion,
                            newHotpatchVersion, newHotpatchVersion, null, newHotpatchDesc, null);
                    de.setQuickRollback(1);
                    results.add(de);
                    DynamicReleaseContext.getInstance(context).handleResult(DynamicResourceBizType.HOTPATCH.name(),
                            null, results, DynamicReleaseProcessResult.SUCCESS);
                    LoggerFactory.getLogContext().notifyClientEvent("gotoForeground", null);
                    LoggerFactory.getLogContext().upload("alivereport");
                } else {
                    DynamicReleaseBehaveLogger.writeLog(DynamicResourceBizType.HOTPATCH.name(),
                            newHotpatchVersion, newHotpatchVersion, 1, "Start|Download|Verify|Fail", e, map);
                    String issue = extractDiffSuffix(curHotpatchDesc, newHotpatchDesc);
                    if (!TextUtils.isEmpty(issue)) {
                        map.put("issueDesc", issue);
                        DynamicReleaseBehaveLogger.writeLog(DynamicResourceBizType.HOTPATCH.name(),
                                curHotpatchVersion, curHotpatchVersion, 0, "Start|Fail", map);
                    }
                    // 应用失败，进行补丁回滚。
                    AlipayAndfixManager.getInstance().getPatchManager().cleanPatches(true);
                    InstantRunManager.getInstance().cleanPatches(true);
                    // The dex manager is cleaned here without a main-process check.
                    DexPatchManager.getInstance().cleanPatches(false, true);
                }
            }
        }
        // The "andfix" key is not touched here; only the dex record and the shared keys are
        // removed.
        sp.edit()
                .remove("dexpatch")
                .remove("issueDesc")
                .remove("fromFile")
                .remove("clientVersion")
                .apply();
    }

    // for andfix
    public static void monitorAndfixSuccess(Context context, Throwable e) {

        // Works like monitorDexPatchSuccess for the "andfix" record, but only the log-context
        // updates run in every process; reporting, notifying DynamicReleaseContext, cleaning
        // patches and removing the record run only in the main process, so other processes leave
        // the record in place for it.
        boolean isMainProcess = LoggerFactory.getProcessInfo().isMainProcess();
        SharedPreferences sp = context.getSharedPreferences("DynamicRelease",
                Context.MODE_PRIVATE);
        if (!sp.contains("andfix")) {
            return;
        }
        String newHotpatchVersion = sp.getString("andfix", null);
        String newHotpatchDesc = sp.getString("issueDesc", "");
        String newHotpatchBundleVersion = sp.getString("fromFile", "-");
        String targetClientVersion = sp.getString("clientVersion", "unknown");
        String curHotpatchVersion = LoggerFactory.getLogContext().getHotpatchVersion();
        final String curHotpatchDesc = LoggerFactory.getLogContext().getHotpatchDesc();
        final String curHotpatchBundleVersion = LoggerFactory.getLogContext()
                .getHotpatchBundleVersion();
        String curClientVersion = LoggerFactory.getLogContext().getProductVersion();
        TraceLogger.d("DynamicRelease",
                "monitorAndfixSuccess() newHotpatchVersion=" + newHotpatchVersion
                        + " vs curHotpatchVersion=" + curHotpatchVersion
                        + "newHotpatchDesc=" + newHotpatchDesc
                        + " vs curHotpatchDesc=" + curHotpatchDesc
                        + "newHotpatchBundleVersion=" + newHotpatchBundleVersion
                        + " vs curHotpatchBundleVersion=" + curHotpatchBundleVersion
                        + " targetClientVersion=" + targetClientVersion
                        + " vs curClientVersion=" + curClientVersion);
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(newHotpatchDesc)) {
            map.put("issueDesc", newHotpatchDesc);
        }
        // A record made for another client version is skipped, and in the main process it is then
        // removed.
        if (TextUtils.equals(curClientVersion, targetClientVersion)) {
            if ("0".equals(newHotpatchVersion)) { // 回滚
                if (e == null) {
                    LoggerFactory.getLogContext().setHotpatchVersion("0");
                    LoggerFactory.getLogContext().setHotpatchDesc("0");
                    LoggerFactory.getLogContext().setHotpatchBundleVersion("-");
                    // 只在main进程上报并通知DR更新处理结果
                    if (isMainProcess) {
                        String issue = extractDiffSuffix(curHotpatchDesc, newHotpatchDesc);
                        if (!TextUtils.isEmpty(issue)) {
                            map.put("issueDesc", issue);
                        } else {
                            map.put("issueDesc", "0");
                        }
                        DynamicReleaseBehaveLogger.writeLog(DynamicResourceBizType.HOTPATCH.name(),
                                curHotpatchVersion, curHotpatchVersion, 0, "Start|Success", map);
                        // 执行成功通知dr
                        final List<DynamicReleaseEntity> results = new ArrayList<DynamicReleaseEntity>(1);
                        // The version being removed is reported in the first list passed to
                        // handleResult, with quickRollback 1.
                        DynamicReleaseEntity rdr = new DynamicReleaseEntity(curHotpatchVersion,
                                curHotpatchVersion, curHotpatchVersion, null, null, null);
                        rdr.setQuickRollback(1);
                        results.add(rdr);
                        DynamicReleaseContext.getInstance(context).handleResult(
                                DynamicResourceBizType.HOTPATCH.name(), results, null,
                                DynamicReleaseProcessResult.SUCCESS);
                    }
                } else {
                    if (isMainProcess) {
                        String issue = extractDiffSuffix(curHotpatchDesc, newHotpatchDesc);
                        if (!TextUtils.isEmpty(issue)) {
                            map.put("issueDesc", issue);
                        } else {
                            map.put("issueDesc", "0");
                        }
                        DynamicReleaseBehaveLogger.writeLog(DynamicResourceBizType.HOTPATCH.name(),
                                curHotpatchVersion, curHotpatchVersion, 0, "Start|Fail", e, map);
                    }
                }
            } else {
                if (e == null) {
                    LoggerFactory.getLogContext().setHotpatchVersion(newHotpatchVersion);
                    LoggerFactory.getLogContext().setHotpatchDesc(newHotpatchDesc);
                    LoggerFactory.getLogContext().setHotpatchBundleVersion(newHotpatchBundleVersion);
                    if (isMainProcess) {
                        DynamicReleaseBehaveLogger.writeLog(DynamicResourceBizType.HOTPATCH.name(),
                                newHotpatchVersion, newHotpatchVersion, 1, "Start|Download|Verify|Success", map);
                        String issue = extractDiffSuffix(curHotpatchDesc, newHotpatchDesc);
                        if (!TextUtils.isEmpty(issue)) {
                            map.put("issueDesc", issue);
                            DynamicReleaseBehaveLogger.writeLog(DynamicResourceBizType.HOTPATCH.name(),
                                    curHotpatchVersion, curHotpatchVersion, 0, "Start|Success", map);
                        }
                        // 执行成功通知dr
                        List<DynamicReleaseEntity> results = new ArrayList<>(1);
                        // The committed version is reported in the second list passed to
                        // handleResult, with quickRollback 1.
                        DynamicReleaseEntity de = new DynamicReleaseEntity(newHotpatchVersion,
                                newHotpatchVersion, newHotpatchVersion, null, newHotpatchDesc, null);
                        de.setQuickRollback(1);
                        results.add(de);
                        DynamicReleaseContext.getInstance(context).handleResult(DynamicResourceBizType.HOTPATCH.name(),
                                null, results, DynamicReleaseProcessResult.SUCCESS);
                        LoggerFactory.getLogContext().notifyClientEvent("gotoForeground", null);
                        LoggerFactory.getLogContext().upload("alivereport");
                    }
                } else {
                    if (isMainProcess) {
                        DynamicReleaseBehaveLogger.writeLog(DynamicResourceBizType.HOTPATCH.name(),
                                newHotpatchVersion, newHotpatchVersion, 1, "Start|Download|Verify|Fail", e, map);
                        String issue = extractDiffSuffix(curHotpatchDesc, newHotpatchDesc);
                        if (!TextUtils.isEmpty(issue)) {
                            map.put("issueDesc", issue);
                            DynamicReleaseBehaveLogger.writeLog(DynamicResourceBizType.HOTPATCH.name(),
                                    curHotpatchVersion, curHotpatchVersion, 0, "Start|Fail", map);
                        }
                        // 应用失败，进行补丁回滚。
                        AlipayAndfixManager.getInstance().getPatchManager().cleanPatches(true);
                        InstantRunManager.getInstance().cleanPatches(true);
                        if (LoggerFactory.getProcessInfo().isMainProcess()) {
                            DexPatchManager.getInstance().cleanPatches(false, true);
                        }
                    }
                }
            }
        }
        // Only the main process removes the record, so it stays in place until the main process
        // has handled it.
        if (isMainProcess) {
            sp.edit()
                    .remove("andfix")
                    .remove("issueDesc")
                    .remove("fromFile")
                    .remove("clientVersion")
                    .apply();
        }
    }

    // 从右向左逐位比较：新描述为'0'而当前描述不同的位保留当前值，其余置'0'；无差异时返回null
    private static String extractDiffSuffix(String cur, String newHotpatchDesc) {
        // Builds a string as long as cur. Example: cur "1101", new "1001" gives "0100", since only
        // the third position from the right changed to '0'. cur "12", new "" gives "12", because
        // missing new positions count as '0'. cur "10", new "11" gives null, since no position
        // changed to '0'. A null or empty cur, or an equal pair, also gives null.
        if (newHotpatchDesc == null) {
            newHotpatchDesc = "";
        }
        if(!TextUtils.isEmpty(cur) && !cur.equals(newHotpatchDesc)) {
            StringBuilder sb = new StringBuilder();
            boolean isDiff = false;
            for (int i = 0; i < cur.length(); ++i) {
                char lc = cur.charAt(cur.length() - 1 - i);
                char nc = '0';
                if (i < newHotpatchDesc.length()) {
                    nc = newHotpatchDesc.charAt(newHotpatchDesc.length() - 1 - i);
                }
                if ('0' == nc && nc != lc) { // 0 不一致，表明是diff的
                    sb.insert(0, lc);
                    isDiff = true;
                } else {
                    sb.insert(0, '0');
                }
            }
            if (isDiff) {
                return sb.toString();
            }
        }
        return null;
    }

    /**
     * Reads the description stored in the patch file at the given path, replacing commas with "|".
     * Errors are logged as warnings and a null or empty description becomes "-", so callers always
     * receive a non-empty string.
     */
    private static String getPatchDescription(String srcPatchPath) {
        String patchDes = null;
        try {
            patchDes = AlipayAndfixManager.getInstance().getPatchManager().getPatchFromFile(srcPatchPath);
            if (patchDes != null) {
                // 逗号分隔需要兼容
                patchDes = patchDes.replace(",", "|");
            }
        } catch(Throwable e) {
            LoggerFactory.getTraceLogger().warn("DynamicRelease", e);
        }
        return TextUtils.isEmpty(patchDes) ? "-" : patchDes;
    }
}
