/*
 * Turns patch files into Patch objects, caching one parsed instance per content MD5 so identical
 * jars at different paths are parsed only once.
 */
package com.alipay.instantrun;

import android.text.TextUtils;

import com.alipay.instantrun.log.Log;
import com.alipay.dexpatch.util.DPFileUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PatchFactory {
    private static final String TAG = "IR.PatchFactory";
    private static final Map<String, Patch> sPatchMap = new ConcurrentHashMap<String, Patch>();

    /**
     * On a cache hit the cached patch is cloned and pointed at the given file, so each caller gets
     * its own path while the parsed data comes from the cache.
     */
    public static synchronized Patch getPatch(File patchFile) {
        String md5 = DPFileUtil.getMD5(patchFile);
        if (TextUtils.isEmpty(md5)) {
            return createPatch(patchFile, null);
        } else {
            Patch patch = sPatchMap.get(md5);
            if (patch != null) {
                Log.i(TAG, "createPatch: hit cache, do copy, md5:" + md5);
                Patch clone = patch.clone();
                clone.setPatchFile(patchFile);
                return clone;
            } else {
                return createPatch(patchFile, md5);
            }
        }
    }

    /**
     * Parses the file through init, then caches the result only when an MD5 can be computed; with
     * an empty hash the patch is returned uncached.
     */
    private static Patch createPatch(File patchFile, String md5) {
        Patch patch = new Patch();
        patch.setPatchFile(patchFile);
        patch.init();
        if (TextUtils.isEmpty(md5)) {
            md5 = DPFileUtil.getMD5(patchFile);
        }
        if (!TextUtils.isEmpty(md5)) {
            sPatchMap.put(md5, patch);
            Log.i(TAG, "createPatch: put patch to cache map, md5:" + md5);
        }
        return patch;
    }
}
