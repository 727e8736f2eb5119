package com.alipay.euler.andfix.patch;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.alipay.dexpatch.patch.SecurityChecker;
import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.dexpatch.util.ToolsUtil;
import com.alipay.euler.andfix.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Keeps the andfix patches: the names of a patch whose PatchType lists "andfix". A patch is stored
 * as a signature-checked copy under files/apatch with its source file name. Replacing methods is
 * the device's native engine, which loads the stored patches at the next start; this process
 * never replaces methods itself.
 */
public class PatchManager {

    private static final String TAG = "andfix.PatchManager";

    private final Context mContext;
    private final File mPatchDir;
    private final boolean mDebuggable;

    public PatchManager(Context context) {
        mContext = context;
        // Under the app's private files dir; cleanPatches and rollback touch only this directory.
        mPatchDir = new File(context.getFilesDir(), "apatch");
        // Read once and handed to ToolsUtil with the context, so the checker used may depend on
        // the build being debuggable.
        mDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * A file that cannot be read, missing ones included, throws: the apply that asks fails.
     */
    public boolean containAndFixPatch(String path) throws IOException {
        // Empty when no PatchType lists andfix, including a manifest with no PatchType key at all.
        boolean result = !getAndfixNames(readManifest(path)).isEmpty();
        Log.i(TAG, "containAndFixPatch(path=" + path + "): " + result);
        return result;
    }

    /**
     * True when an andfix name of the patch has the config InstantPatch-true, i.e. asks to be
     * loaded at once.
     */
    public boolean hasInstantPatch(String path) throws IOException {
        Attributes attr = readManifest(path);
        for (String name : getAndfixNames(attr)) {
            String configs = attr.getValue(name + "-Configs");
            if (configs == null) {
                continue;
            }
            // Pieces are compared whole: "a,InstantPatch-true" matches, "a, InstantPatch-true"
            // does not because of the space.
            for (String config : configs.split(",")) {
                if ("InstantPatch-true".equals(config)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getPatchFromFile(String path) throws IOException {
        return readManifest(path).getValue("From-File");
    }

    /**
     * Copies the patch into files/apatch and checks the copy's signature. An unsigned or wrongly
     * signed patch throws SecurityException and its copy is deleted. Returns 1 when stored (it
     * takes effect with the next start, no restart asked); an immediate load is not possible here,
     * so immediately answers 0x100, needs restart.
     */
    public int addNewPatch(String path, boolean immediately) {
        Log.i(TAG, "addNewPatch(path=" + path + ", immediately=" + immediately + ")");
        // Only the file name is kept, so two sources with the same name map to the same stored
        // file.
        File patchFile = new File(mPatchDir, new File(path).getName());
        DPFileUtil.copyFileUsingStream(new File(path), patchFile);
        // The stored copy is checked, not the source, so the bytes verified are the bytes kept.
        if (!getSecurityChecker().verifyApk(patchFile)) {
            DPFileUtil.safeDeleteFile(patchFile);
            throw new SecurityException("patch [" + path + "] verifyApk: failed.");
        }
        if (immediately) {
            Log.i(TAG, "patch [" + path + "] stored, loads with the next start.");
            // 0x100 is 256, the same need-restart bit PatchRuntimeManager reports.
            return 0x100;
        }
        return 1;
    }

    /**
     * Deletes the stored patches; all also removes files/apatch itself.
     */
    public void cleanPatches(boolean all) {
        Log.i(TAG, "cleanPatches(all=" + all + ")");
        if (all) {
            DPFileUtil.deleteDir(mPatchDir);
            return;
        }
        // Without all, the directory stays and only its entries go.
        File[] files = mPatchDir.listFiles();
        // listFiles gives null when files/apatch does not exist or cannot be listed; then there is
        // nothing to delete.
        if (files != null) {
            for (File file : files) {
                DPFileUtil.deleteDir(file);
            }
        }
    }

    /**
     * Drops every stored patch, so the next start loads none and the replaced methods are back.
     */
    public void rollback() {
        Log.i(TAG, "rollback()");
        cleanPatches(true);
    }

    private SecurityChecker getSecurityChecker() {
        return ToolsUtil.getInstance().getSecurityChecker(mContext, mDebuggable);
    }

    private static Attributes readManifest(String path) throws IOException {
        JarFile jarFile = new JarFile(path);
        try {
            // A jar without META-INF/PATCH.MF gives a null entry and getInputStream throws, so
            // every caller fails for such a jar.
            return new Manifest(jarFile.getInputStream(jarFile.getJarEntry("META-INF/PATCH.MF")))
                    .getMainAttributes();
        } finally {
            // Manifest reads the whole stream in its constructor, so the attributes stay usable
            // after the jar is closed.
            jarFile.close();
        }
    }

    private static List<String> getAndfixNames(Attributes attr) {
        List<String> names = new ArrayList<String>();
        for (Object key : attr.keySet()) {
            String name = key.toString();
            if (!name.endsWith("-PatchType")) {
                continue;
            }
            for (String type : attr.getValue(name).split(",")) {
                if ("andfix".equals(type)) {
                    // Suffix stripped: "pay-PatchType: dex,andfix" adds "pay"; break keeps a type
                    // listed twice from adding the name twice.
                    names.add(name.substring(0, name.length() - "-PatchType".length()));
                    break;
                }
            }
        }
        return names;
    }
}
