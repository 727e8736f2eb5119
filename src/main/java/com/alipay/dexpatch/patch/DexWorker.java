/*
 * Prepares a patch module's dex files: it opens the original dex source (the installed apk for CL
 * type 0, otherwise a path from the DexPatch context) and the patch zip, collects dex entries as
 * DexInfo records, writes them into the module workspace and has DexOptimizer compile them. On ART
 * with merge enabled, patch and apk dex entries go into one jar; otherwise only the patch dex
 * files are extracted, one file each. After optimization it polls for the output files and checks
 * them, then saves names and MD5s in the workspace ModuleInfo file under its lock file. Only then
 * is the module marked prepared.
 */
package com.alipay.dexpatch.patch;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import com.alipay.dexpatch.DexPatchManager;
import com.alipay.dexpatch.exception.DPException;
import com.alipay.dexpatch.util.DPElfFile;
import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.dexpatch.util.DPLogger;
import com.alipay.dexpatch.util.DPSystemUtil;
import com.alipay.dexpatch.util.ToolsUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Holds only static methods and no state; prepareDexFiles is the one public entry point and the
 * others are helpers it calls.
 */
public class DexWorker {

    /**
     * Returns true only after the dex files are written, optimized, checked and recorded, and the
     * module is flagged prepared. Every failure path logs and returns false, and the finally block
     * hands both zip files to DPFileUtil.closeZip on every exit.
     */
    public static boolean prepareDexFiles(Context context, PatchInfo patchInfo, String moduleName) {
        String workspacePath = patchInfo.getModuleWorkspacePath(moduleName);

        if (TextUtils.isEmpty(workspacePath)) {
            DPLogger.e("DexP.DexWorker", "prepareDexFiles: got workspacePath empty");
            return false;
        }
        File workspace = new File(workspacePath);
        // An existing workspace is reused; a missing one is created with its parents, and if that
        // fails nothing further is attempted.
        if (!workspace.exists() && !workspace.mkdirs()) {
            DPLogger.e("DexP.DexWorker", "prepareDexFiles: mkdir for workDir failed");
            return false;
        }

        ZipFile origApkZipFile = null;
        ZipFile patchZipFile = null;
        String originApkFilePath = null;
        try {
            String originApkMd5 = null;
            // CL type 0 takes the original dex files from the installed apk
            if (patchInfo.getModuleCLType(moduleName) == 0) {
                try {
                    ApplicationInfo applicationInfo = context.getApplicationInfo();
                    if (null != applicationInfo) {
                        originApkFilePath = applicationInfo.sourceDir;

                        if (!TextUtils.isEmpty(originApkFilePath)) {
                            originApkMd5 = DPFileUtil.getMD5(new File(originApkFilePath));
                            origApkZipFile = new ZipFile(originApkFilePath);
                        } else {
                            DPLogger.w("DexP.DexWorker", "prepareDexFiles: originApkFilePath == null!!!!");
                        }
                    } else {
                        DPLogger.w("DexP.DexWorker", "prepareDexFiles: applicationInfo == null!!!!");
                    }
                } catch (Throwable e) {
                    DPLogger.printStackTrace("DexP.DexWorker", e, "prepareDexFiles: get apk zip failed");
                }
            } else {
                try {
                    originApkFilePath = DexPatchManager.getInstance().getDPContext().getOriginDexFilePath(moduleName);
                    if (!TextUtils.isEmpty(originApkFilePath)) {
                        originApkMd5 = DPFileUtil.getMD5(new File(originApkFilePath));
                        origApkZipFile = new ZipFile(originApkFilePath);
                    } else {
                        DPLogger.w("DexP.DexWorker", "prepareDexFiles: originApkFilePath == null!!!!");
                    }
                } catch (Throwable e) {
                    DPLogger.printStackTrace("DexP.DexWorker", e, "prepareDexFiles: get apk zip failed");
                }
            }
            // Either branch can leave the zip null: an empty path, a null ApplicationInfo, or an
            // exception while hashing or opening the file. Nothing can be prepared without it.
            if (origApkZipFile == null) {
                return false;
            }
            try {
                patchZipFile = new ZipFile(patchInfo.getFile().getAbsolutePath());
            } catch (Throwable e) {
                DPLogger.printStackTrace("DexP.DexWorker", e, "prepareDexFiles: get patch zip failed");
                return false;
            }

            File moduleInfoFile = DPFileUtil.getPatchInfoFile(workspacePath);
            File moduleInfoLockFile = DPFileUtil.getPatchInfoLockFile(workspacePath);
            // Starts from the saved record when it reads back valid, so its earlier dex entries
            // can be compared below; otherwise a blank record is used.
            ModuleInfo moduleInfo = ModuleInfo.readAndCheckPropertyWithLock(moduleInfoFile, moduleInfoLockFile);
            if (moduleInfo == null) {
                moduleInfo = new ModuleInfo();
            }
            // Fingerprint, runtime and source apk path and MD5 are refreshed on every run and
            // saved along with the rest of the record.
            moduleInfo.fingerPrint = Build.FINGERPRINT;
            moduleInfo.runtimeEnv = DPSystemUtil.getRuntimeEnv();
            moduleInfo.originApk = originApkFilePath;
            moduleInfo.originApkMd5 = originApkMd5;

            // The merge path runs only on ART with merging enabled for the module; it passes
            // isApkDex true, so the apk's own classes entries join the patch dex files in one jar.
            if (DPSystemUtil.isVmArt() && patchInfo.isModuleUseMerge(moduleName)) {
                List<DexInfo> dexFileInfoList = new ArrayList<DexInfo>();
                if (!loadDexInfoList(origApkZipFile, patchZipFile, patchInfo, moduleName, context, dexFileInfoList, true)) {
                    DPLogger.e("DexP.DexWorker", "prepareDexFiles: load dexInfoList failed");
                    return false;
                }
                // Sorting uses DexInfo's own ordering, and the sorted position alone decides each
                // entry's new name.
                Collections.sort(dexFileInfoList);

                for (int i = 0; i < dexFileInfoList.size(); ++i) {
                    // Example: positions 0, 1 and 2 become classes.dex, classes2.dex and
                    // classes3.dex.
                    String newEntryName = buildDexFileName(i, ".dex");
                    dexFileInfoList.get(i).newEntryName = newEntryName;
                }

                // 2. extract dex
                File dexDir = new File(DPFileUtil.getDexDirPath(workspacePath));
                if (!dexDir.exists() && !dexDir.mkdirs()) {
                    DPLogger.e("DexP.DexWorker", "prepareDexFiles: make dex dir failed");
                    return false;
                }
                // The jar has a fixed name. It is reused only when the saved record lists that
                // name first, its saved MD5 is well formed, and that MD5 equals the jar's MD5 on
                // disk; otherwise the jar is rebuilt.
                File dexFile = new File(dexDir, "dexpatch_merged.jar");
                // check exists
                boolean dexExists = (null != moduleInfo.dexFiles) && (null != moduleInfo.dexFilesMd5) &&
                        moduleInfo.dexFiles.length > 0 && moduleInfo.dexFilesMd5.length > 0 &&
                        dexFile.exists() && dexFile.getName().equals(moduleInfo.dexFiles[0]);
                // check md5
                if (dexExists) {
                    final String info_md5 = moduleInfo.dexFilesMd5[0];
                    final String file_md5 = DPFileUtil.getMD5(dexFile);
                    dexExists = DPFileUtil.checkIfMd5Valid(info_md5) && info_md5.equals(file_md5);
                }
                if (!dexExists) {
                    boolean extractSuccess = false;
                    try {
                        // Any Throwable from merging, including IOException, is logged and treated
                        // like an unsuccessful merge.
                        extractSuccess = mergeDexFiles(dexFileInfoList, dexFile);
                    } catch (Throwable e) {
                        DPLogger.printStackTrace("DexP.DexWorker", e, "prepareDexFiles: extract error");
                    }
                    if (!extractSuccess) {
                        DPLogger.e("DexP.DexWorker", "prepareDexFiles: extract failed");
                        return false;
                    }
                    moduleInfo.dexFiles = new String[]{dexFile.getName()};
                    // Appending "" turns a null MD5 into the text "null", so the saved array never
                    // holds a null element.
                    moduleInfo.dexFilesMd5 = new String[]{DPFileUtil.getMD5(dexFile) + ""};
                }
                // Old oat entries are cleared and the record is saved before optimizing, so until
                // a new oat file passes its checks the file lists no oat output.
                moduleInfo.oatFiles = null;
                moduleInfo.oatFilesMd5 = null;
                ModuleInfo.rewriteModuleInfoFileWithLock(moduleInfoFile, moduleInfo, moduleInfoLockFile);
                // 2 -- end

                // 3. optimize dex
                List<File> parallelOdexFiles = new ArrayList<File>();

                parallelOdexFiles.add(dexFile);
                boolean useSpeedCompile = patchInfo.isModuleUseSpeedCompile(moduleName);
                boolean disablePcOat = patchInfo.isModuleDisablePCOat(moduleName);
                // 3.1. optimize the merged dex file.
                String oatDir = DPFileUtil.getODexDirPath(workspacePath);
                File oatDirFile = new File(oatDir);
                if (!oatDirFile.exists()) {
                    oatDirFile.mkdirs();
                }

                ArrayList<File> parallelDexOptFiles = new ArrayList<File>();
                // The expected oat path is worked out before optimizing, so the wait step knows
                // which file to poll for.
                String oatFile = DPFileUtil.getOptimizedPathFor(dexFile, oatDirFile);
                parallelDexOptFiles.add(new File(oatFile));

                // This path passes the module's dex image setting through unchanged, unlike the
                // separate-files path, which turns image output off.
                if (!DexOptimizer.optimizeAll(parallelOdexFiles, oatDirFile, useSpeedCompile, disablePcOat, patchInfo.isModuleEnableDexImage(moduleName), patchInfo.getDexOptimizeParam(moduleName), null)) {
                    DPLogger.e("DexP.DexWorker", "prepareDexFiles: optdex failed");
                    return false;
                }
                // The merged jar yields one oat file, but the wait budget scales with the number
                // of dex entries inside it. Example: 5 entries give 30*1*5 = 150 passes, capped at
                // 120.
                if (!waitAndCheckDexOptFile(parallelDexOptFiles, dexFileInfoList.size())) {
                    return false;
                }
                // 3.2 save info to moduleInfo.
                moduleInfo.oatFiles = new String[]{new File(oatFile).getName()};
                moduleInfo.oatFilesMd5 = new String[]{DPFileUtil.getMD5(new File(oatFile)) + ""};

                if (!ModuleInfo.rewriteModuleInfoFileWithLock(moduleInfoFile, moduleInfo, moduleInfoLockFile)) {
                    return false;
                }
            } else {
                List<DexInfo> dexFileInfoList = new ArrayList<DexInfo>();
                // isApkDex false means only the patch's dex files are collected; none are taken
                // from the apk.
                if (!loadDexInfoList(origApkZipFile, patchZipFile, patchInfo, moduleName, context, dexFileInfoList, false)) {
                    DPLogger.e("DexP.DexWorker", "prepareDexFiles: load dexInfoList failed");
                    return false;
                }
                Collections.sort(dexFileInfoList);

                for (int i = 0; i < dexFileInfoList.size(); ++i) {
                    String newEntryName = buildDexFileName(i, ".dex");
                    dexFileInfoList.get(i).newEntryName = newEntryName;
                }
                // 2. extract dex
                File dexDir = new File(DPFileUtil.getDexDirPath(workspacePath));
                if (!dexDir.exists() && !dexDir.mkdirs()) {
                    DPLogger.e("DexP.DexWorker", "prepareDexFiles: make dex dir failed");
                    return false;
                }
                boolean extractSuccess = false;
                try {
                    // An IOException from copying ends preparation at once; a copy that finishes
                    // but fails the file check shows up as extractSuccess false instead.
                    extractSuccess = extractDexFiles(dexFileInfoList, dexDir);
                } catch (IOException e) {
                    DPLogger.printStackTrace("DexP.DexWorker", e, "prepareDexFiles: extract error");
                    return false;
                }
                if (!extractSuccess) {
                    DPLogger.e("DexP.DexWorker", "prepareDexFiles: extract failed");
                    return false;
                }
                // 3. optimize dex
                List<File> parallelOdexFiles = new ArrayList<File>();
                ArrayList<File> parallelDexOptFiles = new ArrayList<File>();

                for (DexInfo info : dexFileInfoList) {
                    // Input files follow the sorted DexInfo order, and the oat list below is built
                    // in the same order, so index i in each list refers to the same dex.
                    parallelOdexFiles.add(new File(dexDir, info.newEntryName));
                }
                boolean useSpeedCompile = patchInfo.isModuleUseSpeedCompile(moduleName);
                boolean disablePcOat = patchInfo.isModuleDisablePCOat(moduleName);
                // 3.1. optimize all extracted dex files.
                String oatDir = DPFileUtil.getODexDirPath(workspacePath);
                File oatDirFile = new File(oatDir);
                if (!oatDirFile.exists()) {
                    oatDirFile.mkdirs();
                }
                for (DexInfo info : dexFileInfoList) {
                    File pendingOptFiles = new File(dexDir, info.newEntryName);
                    String oatFile = DPFileUtil.getOptimizedPathFor(pendingOptFiles, oatDirFile);
                    parallelDexOptFiles.add(new File(oatFile));
                }
                DexOptimizeParam optimizeParam = patchInfo.getDexOptimizeParam(moduleName);
                // Q image output is switched off on the parameter object, and dex image is passed
                // as false, for separately extracted files.
                optimizeParam.enableQImage = false;

                if (!DexOptimizer.optimizeAll(parallelOdexFiles, oatDirFile, useSpeedCompile, disablePcOat, false, optimizeParam, null)) {
                    DPLogger.e("DexP.DexWorker", "prepareDexFiles: optdex failed");
                    return false;
                }
                // Here each oat file counts once. Example: 3 files give 30*3*1 = 90 passes, at up
                // to ten seconds each.
                if (!waitAndCheckDexOptFile(parallelDexOptFiles, 1)) {
                    return false;
                }
                // 3.2 save info to moduleInfo.
                List<String> dexNames = new ArrayList<String>();
                List<String> dexMd5s = new ArrayList<String>();
                List<String> oatNames = new ArrayList<String>();
                List<String> oatMd5s = new ArrayList<String>();
                for (File dexFile : parallelOdexFiles) {
                    dexNames.add(dexFile.getName());
                    // Appending "" stores a null MD5 as the text "null", as in the merge path.
                    dexMd5s.add(DPFileUtil.getMD5(dexFile) + "");
                }
                for (File oatFile : parallelDexOptFiles) {
                    oatNames.add(oatFile.getName());
                    oatMd5s.add(DPFileUtil.getMD5(oatFile) + "");
                }

                // dexFiles and oatFiles line up by index because both were built from the same
                // sorted order.
                moduleInfo.dexFiles = dexNames.toArray(new String[dexNames.size()]);
                moduleInfo.dexFilesMd5 = dexMd5s.toArray(new String[dexMd5s.size()]);
                moduleInfo.oatFiles = oatNames.toArray(new String[oatNames.size()]);
                moduleInfo.oatFilesMd5 = oatMd5s.toArray(new String[oatMd5s.size()]);
                if (!ModuleInfo.rewriteModuleInfoFileWithLock(moduleInfoFile,
                        moduleInfo, moduleInfoLockFile)) {
                    return false;
                }
            }
            // The prepared flag is set under the shared patch process lock, so it changes only
            // while no other holder of that lock is running.
            synchronized (ToolsUtil.PATCH_PROCESS_LOCK) {
                patchInfo.setModulePrepared(moduleName, true);
            }

            return true;
        } finally {
            DPFileUtil.closeZip(origApkZipFile);
            DPFileUtil.closeZip(patchZipFile);
        }
    }

    /**
     * Appends one DexInfo to the caller's list for each patch name, then, when isApkDex is set,
     * one for each classes entry of the original apk. It returns false if patchInfo or context is
     * null, if ApplicationInfo is null, or if anything throws.
     */
    private static boolean loadDexInfoList(ZipFile origApkZipFile, ZipFile patchZipFile, PatchInfo patchInfo,
                                         String moduleName, Context context, List<DexInfo> dexFileInfoList, boolean isApkDex) {
        if (null == patchInfo || null == context) {
            DPLogger.e("DexP.DexWorker", "loadDexInfoList: load dexInfoList, params empty");
            return false;
        }
        try {
            // 1. collect all dex files
            // 1.1 from patch
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (null != applicationInfo) {
                for (String patchName : patchInfo.getModulePatchNames(moduleName)) {
                    DexInfo dexInfo = new DexInfo();
                    // Type 1 marks an entry read from the patch zip, and type 0 marks one read
                    // from the original apk; both kinds are logged while copying.
                    dexInfo.type = 1;
                    dexInfo.zipFile = patchZipFile;
                    // Example: patch name "p1" gives entry "p1/classes.dex". The result of
                    // getEntry is stored as is, without a presence check.
                    dexInfo.entryName = patchName + "/classes.dex";
                    dexInfo.zipEntry = dexInfo.zipFile.getEntry(dexInfo.entryName);
                    dexFileInfoList.add(dexInfo);
                }
                // 1.2 from orig apk
                if (isApkDex) {
                    Enumeration<? extends ZipEntry> entries = origApkZipFile.entries();
                    while (entries.hasMoreElements()) {
                        final ZipEntry zipEntry = entries.nextElement();
                        final String zipEntryName = zipEntry.getName();
                        // An apk entry is kept only if it passes DPFileUtil.zipPathSecurityCheck
                        // and its name starts with "classes"; every other entry is ignored.
                        if (DPFileUtil.zipPathSecurityCheck(zipEntryName)) {
                            if (zipEntryName.startsWith("classes")) {
                                DexInfo dexInfo = new DexInfo();
                                dexInfo.type = 0;
                                dexInfo.zipFile = origApkZipFile;
                                dexInfo.entryName = zipEntry.getName();
                                dexInfo.zipEntry = zipEntry;
                                dexFileInfoList.add(dexInfo);
                            }
                        }
                    }
                }
            } else {
                DPLogger.w("DexP.DexWorker", "loadDexInfoList: applicationInfo == null!!!!");
                return false;
            }
        } catch (Throwable e) {
            DPLogger.printStackTrace("DexP.DexWorker", e, "loadDexInfoList: extract failed");
            return false;
        }
        return true;
    }

    /**
     * Copies each DexInfo entry to a file named by its newEntryName in dexDir. It makes up to two
     * attempts, and an attempt counts as failed when any output fails DPFileUtil.isLegalFile. An
     * IOException while copying escapes at once and is not retried.
     */
    private static boolean extractDexFiles(List<DexInfo> dexInfoList, File dexDir) throws IOException {
        boolean extractSuccess = false;
        // at most two attempts
        for (int i = 0; i < 2 && !extractSuccess; i++) {
            DPLogger.i("DexP.DexWorker", "extract: try Extract to " + dexDir.getPath());
            // a failed attempt deletes the directory, so the retry makes it again
            dexDir.mkdirs();
            for (DexInfo info : dexInfoList) {
                DPLogger.i("DexP.DexWorker", "extract: try Extracting " + info.type + " " + info.entryName);

                BufferedInputStream inputStream = null;
                FileOutputStream outputStream = null;

                try {
                    // The read loop stops when read returns 0 or less, so each entry is copied in
                    // 16 KB chunks until end of stream.
                    inputStream = new BufferedInputStream(info.zipFile.getInputStream(info.zipEntry));
                    outputStream = new FileOutputStream(new File(dexDir, info.newEntryName));
                    byte[] buffer = new byte[16384];
                    int len = 0;
                    while ((len = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }
                } finally {
                    DPFileUtil.closeQuietly(inputStream);
                    DPFileUtil.closeQuietly(outputStream);
                }
            }

            extractSuccess = true;
            for (DexInfo info : dexInfoList) {
                final File resultFile = new File(dexDir, info.newEntryName);
                // isLegalFile is on the left of &&, so every output file is checked and none is
                // skipped after an earlier failure.
                extractSuccess = DPFileUtil.isLegalFile(resultFile) && extractSuccess;
            }
            DPLogger.i("DexP.DexWorker", "extract: isExtractionSuccessful: " + extractSuccess);

            if (!extractSuccess) {
                // The whole directory is removed after a failed check, so the next attempt starts
                // from an empty directory.
                if (!DPFileUtil.deleteDir(dexDir)) {
                    DPLogger.e("DexP.DexWorker", "extract: Failed to delete corrupted extract results in " + dexDir.getPath());
                }
            }
        }

        return extractSuccess;
    }

    /**
     * Writes every DexInfo entry into one zip at dexFile, each under its newEntryName. It makes up
     * to two attempts and judges success only by DPFileUtil.isLegalFile on the finished zip.
     * IOExceptions escape to the caller.
     */
    private static boolean mergeDexFiles(List<DexInfo> dexInfoList, File dexFile) throws IOException {
        boolean extractSuccess = false;

        // at most two attempts
        for (int i = 0; i < 2 && !extractSuccess; i++) {
            DPLogger.i("DexP.DexWorker", "extract: try Extract to " + dexFile.getPath());
            ZipOutputStream outputStream = null;
            try {
                // Opening the output stream truncates any earlier jar at this path, so each
                // attempt rebuilds the jar from scratch.
                outputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dexFile)));
                for (DexInfo info : dexInfoList) {
                    DPLogger.i("DexP.DexWorker", "extract: try Extracting " + info.type + " " + info.entryName);
                    BufferedInputStream inputStream = null;
                    try {
                        inputStream = new BufferedInputStream(info.zipFile.getInputStream(info.zipEntry));
                        byte[] buffer = new byte[16384];
                        // add ZipEntry
                        outputStream.putNextEntry(new ZipEntry(info.newEntryName));
                        int read = inputStream.read(buffer);
                        while (-1 != read) {
                            outputStream.write(buffer, 0, read);
                            read = inputStream.read(buffer);
                        }
                        outputStream.closeEntry();
                    } finally {
                        DPFileUtil.closeQuietly(inputStream);
                    }
                }
            } finally {
                // Closing the zip stream writes the zip's central directory, so the legality check
                // below sees a complete file.
                DPFileUtil.closeQuietly(outputStream);
            }

            extractSuccess = DPFileUtil.isLegalFile(dexFile);
            DPLogger.i("DexP.DexWorker", "extract: isExtractionSuccessful: " + extractSuccess);
            if (!extractSuccess) {
                // The log is written when delete reports failure, or when the file is still there
                // afterwards.
                if (!dexFile.delete() || dexFile.exists()) {
                    DPLogger.e("DexP.DexWorker", "extract: Failed to delete corrupted merge result " + dexFile.getPath());
                }
            }
        }

        return extractSuccess;
    }

    /**
     * Index 0 gets no number and later indexes get index + 1. Example: index 0 gives "classes.dex"
     * and index 1 gives "classes2.dex"; there is never a "classes1".
     */
    private static String buildDexFileName(int index, String suffix) {
        return "classes" + (index == 0 ? "" : (index + 1)) + suffix;
    }

    /**
     * Returns false at the first file that fails DPFileUtil.isLegalFile, logging that file and the
     * current pass number; true means every file passed.
     */
    private static boolean checkAllDexOptFile(ArrayList<File> files, int tick) {
        for (File file : files) {
            if (!DPFileUtil.isLegalFile(file)) {
                DPLogger.e("DexP.DexWorker", String.format(Locale.getDefault(),
                        "checkAllDexOptFile: parallel dex optimizer file %s is not exist, just wait %d times",
                        file.getName(), tick));
                return false;
            }
        }
        return true;
    }

    /**
     * Polls for the oat files, then checks them. It returns true for an empty list. It returns
     * false if any file is still not legal after polling, or if, on Android 5.0 and later, an
     * ELF-tagged file fails to parse as ELF.
     */
    private static boolean waitAndCheckDexOptFile(ArrayList<File> files, int rawDexCount) {
        if (files.isEmpty()) {
            return true;
        }
        // Budget is 30 passes per file per raw dex, capped at 120. Example: 2 files with 1 dex
        // each give 60 passes.
        int waitTimes = 30 * files.size() * rawDexCount;
        if (waitTimes > 120) {
            waitTimes = 120;
        }

        DPLogger.i("DexP.DexWorker", String.format(Locale.getDefault(),
                "waitAndCheckDexOptFile: raw dex count: %d, dex opt dex count: %d, final wait times: %d",
                files.size(), files.size(), waitTimes));

        int count = 0;
        // The loop runs waitTimes passes; a pass whose check fails sleeps ten seconds before the
        // next one. An interrupt during the sleep is logged and the loop goes on.
        while (count < waitTimes) {
            ++count;
            if (!checkAllDexOptFile(files, count)) {
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    DPLogger.e("DexP.DexWorker", "waitAndCheckDexOptFile: thread sleep InterruptedException e:" + e);
                }
            }
        }
        // Each file's path and size is logged, and every file that still fails the legality check
        // is collected before deciding the result.
        List<File> checkFailFiles = new ArrayList<File>();
        for (File file : files) {
            DPLogger.i("DexP.DexWorker", String.format(Locale.getDefault(),
                    "waitAndCheckDexOptFile: check dex optimizer file exist: %s, size %d",
                    file.getPath(), file.length()));
            if (!DPFileUtil.isLegalFile(file)) {
                DPLogger.e("DexP.DexWorker", String.format(Locale.getDefault(),
                        "waitAndCheckDexOptFile: final parallel dex optimizer file %s is not exist, return false",
                        file.getName()));
                checkFailFiles.add(file);
            }
        }
        if (!checkFailFiles.isEmpty()) {
            DPLogger.e("DexP.DexWorker", "waitAndCheckDexOptFile: check exist failed");
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Throwable dex_oat_format_fail = null;
            for (File file : files) {
                DPLogger.i("DexP.DexWorker", String.format(Locale.getDefault(),
                        "waitAndCheckDexOptFile: check dex optimizer file format: %s, size %d",
                        file.getName(), file.length()));
                // only files whose magic marks them as ELF are parsed further
                try {
                    // A file whose magic is not ELF, or whose magic cannot be read, is skipped
                    // rather than counted as a failure.
                    if (DPElfFile.getFileTypeByMagic(file) != DPElfFile.FILE_TYPE_ELF) {
                        continue;
                    }
                } catch (IOException e) {
                    continue;
                }
                DPElfFile elfFile = null;

                try {
                    // Constructing DPElfFile parses the file; any Throwable here marks the file as
                    // failed, and the handle is closed quietly either way.
                    elfFile = new DPElfFile(file);
                } catch (Throwable e) {
                    // Only the latest parse error is kept, and it becomes the cause of the
                    // reported exception.
                    dex_oat_format_fail = e;
                    DPLogger.e("DexP.DexWorker", String.format(Locale.getDefault(),
                            "waitAndCheckDexOptFile: final parallel dex optimizer file %s is not elf format, return false",
                            file.getName()));
                    checkFailFiles.add(file);
                } finally {
                    DPFileUtil.closeQuietly(elfFile);
                }
            }
            if (!checkFailFiles.isEmpty()) {
                if (null == dex_oat_format_fail) {
                    // Failures are wrapped in DPException("CHECK_DEX_OAT_FORMAT_FAIL") with the
                    // latest parse error as cause, logged with a stack trace, and the method
                    // returns false.
                    dex_oat_format_fail = new DPException("CHECK_DEX_OAT_FORMAT_FAIL");
                } else {
                    dex_oat_format_fail = new DPException("CHECK_DEX_OAT_FORMAT_FAIL", dex_oat_format_fail);
                }
                DPLogger.printStackTrace("DexP.DexWorker", dex_oat_format_fail, "waitAndCheckDexOptFile: failed");
                return false;
            }
        }
        return true;
    }
}
