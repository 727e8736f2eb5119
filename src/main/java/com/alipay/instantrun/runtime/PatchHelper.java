package com.alipay.instantrun.runtime;

import com.alipay.dexpatch.util.DPFileUtil;

import java.io.File;

/**
 * Names the optimized output of a patch jar inside the opt directory.
 */
public class PatchHelper {

    /**
     * "p.jar" gives "<optDir>/p.dex", the name a DexClassLoader with optDir as its optimized
     * directory opens, so a file optimized ahead of time is the one used later. A name without a
     * dot gets ".dex" appended.
     */
    public static String getOptimizedPathFor(File patch, File optDir) {
        String name = patch.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name starting with a dot whole: ".jar" gives ".jar.dex".
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return new File(optDir, name + ".dex").getPath();
    }

    /**
     * Deletes only the optimized file; the patch jar stays.
     */
    public static void removeOptFile(File optDir, File patch) {
        DPFileUtil.safeDeleteFile(new File(getOptimizedPathFor(patch, optDir)));
    }
}
