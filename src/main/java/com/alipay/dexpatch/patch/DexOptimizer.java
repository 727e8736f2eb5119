/*
 * Turns each patch dex into its optimized file at the path DPFileUtil derives from the dex and the
 * target directory, working through the list one file at a time. For each file it creates the
 * output's directory, may register the dex with DPDexImage by name and md5, then lets
 * DexFile.loadDex write the output and closes the returned handle. A failure on one file is logged
 * and does not stop the others, and optimizeAll returns false if any file failed.
 */
package com.alipay.dexpatch.patch;

import com.alipay.dexpatch.DexPatchManager;
import com.alipay.dexpatch.util.DPDexImage;
import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.dexpatch.util.DPLogger;

import dalvik.system.DexFile;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Compiles dex files to their optimized form with the device's dex2oat, reached through
 * DexFile.loadDex, which writes the output to the given path.
 */
public class DexOptimizer {

    private static final String TAG = "DexP.DexOptimizer";

    private static boolean optimize(File dexFile, File optimizedDir, boolean enableDexImage) {
        try {
            File output = new File(DPFileUtil.getOptimizedPathFor(dexFile, optimizedDir));
            File parent = output.getParentFile();
            // The output directory must exist before loadDex writes into it; if it cannot be
            // created, only this file fails.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                DPLogger.e(TAG, "optimize: cannot make dir " + parent);
                return false;
            }
            if (enableDexImage) {
                boolean registered = DPDexImage.registerDexImageForDexPatch(
                        DexPatchManager.getInstance().getContext(), dexFile.getName(),
                        DPFileUtil.getMD5(dexFile), null);
                DPLogger.i(TAG, "optimize: dex image registered=" + registered);
            }
            // Flag 0 asks for default loading. The handle is needed only for the output file it
            // leaves behind, so it is closed right away.
            DexFile dex = DexFile.loadDex(dexFile.getAbsolutePath(), output.getAbsolutePath(), 0);
            if (dex != null) {
                dex.close();
            }
            DPLogger.i(TAG, "optimize: done " + dexFile + " -> " + output);
            return true;
        } catch (Throwable t) {
            DPLogger.printStackTrace(TAG, t, "optimize failed: " + dexFile);
            return false;
        }
    }

    /**
     * Optimizes each file to DPFileUtil.getOptimizedPathFor(file, optimizedDir), one after another
     * on this thread; the result says whether all succeeded.
     */
    public static boolean optimizeAll(List<File> dexFiles, File optimizedDir, boolean useSpeedCompile,
                                      boolean disablePcOat, boolean enableDexImage,
                                      DexOptimizeParam param, Executor executor) {
        DPLogger.i(TAG, "optimizeAll: files=" + dexFiles + ", speed=" + useSpeedCompile
                + ", disablePcOat=" + disablePcOat + ", dexImage=" + enableDexImage + ", " + param);
        boolean success = true;
        // Every file is tried even after a failure; success only records that at least one failed.
        for (File dexFile : dexFiles) {
            if (!optimize(dexFile, optimizedDir, enableDexImage)) {
                success = false;
            }
        }
        return success;
    }
}
