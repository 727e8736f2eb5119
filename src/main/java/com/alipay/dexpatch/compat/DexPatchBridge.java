package com.alipay.dexpatch.compat;

import android.content.Context;

import com.alipay.dexpatch.DexPatchManager;

import java.io.File;

/**
 * Looked up by name from ContextImpl. Bundles are installed as "<name>.jar" in the app's
 * private "plugins" dir.
 */
public class DexPatchBridge {

    /**
     * Returns the bundle's jar path, or null when the bundle is not installed.
     */
    public static String getBundleDexFilePath(String bundle) {
        // DexPatchManager.init must have run first; before that the context is null.
        Context context = DexPatchManager.getInstance().getContext();
        File bundleFile = new File(context.getDir("plugins", Context.MODE_PRIVATE), bundle + ".jar");
        return bundleFile.isFile() ? bundleFile.getAbsolutePath() : null;
    }
}
