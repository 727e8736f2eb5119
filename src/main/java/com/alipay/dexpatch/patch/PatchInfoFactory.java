/*
 * Builds PatchInfo objects and caches the parsed results by each patch file's MD5, so identical
 * content is parsed once. On a cache hit, a new PatchInfo gets the caller's file and the cached
 * manifest data, while its status and preparation state start fresh.
 */
package com.alipay.dexpatch.patch;

import android.text.TextUtils;

import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.dexpatch.util.DPLogger;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PatchInfoFactory {
    private static final Map<String, PatchInfo> patchCache = new ConcurrentHashMap<String, PatchInfo>();

    /**
     * Caches only when an MD5 is available; it is computed here if the caller passed none.
     */
    private static PatchInfo createPatch(File patchFile, String md5) {
        PatchInfo patch = new PatchInfo();
        patch.setPatchFile(patchFile);
        patch.init();
        if (TextUtils.isEmpty(md5)) {
            md5 = DPFileUtil.getMD5(patchFile);
        }
        if (!TextUtils.isEmpty(md5)) {
            patchCache.put(md5, patch);
            DPLogger.i("DexP.PatchInfoFactory", "createPatch: put patch to cache map, md5:" + md5);
        }
        return patch;
    }

    /**
     * Synchronized, so the cache lookup and insert for one caller finish before another caller
     * starts. When no MD5 can be computed, the patch is parsed and not cached.
     */
    public synchronized static PatchInfo getPatchInfo(File patchFile) {
        String md5 = DPFileUtil.getMD5(patchFile);
        if (TextUtils.isEmpty(md5)) {
            return createPatch(patchFile, null);
        }
        PatchInfo cachePatch = patchCache.get(md5);
        if (cachePatch != null) {
            DPLogger.i("DexP.PatchInfoFactory", "createPatch: hit cache, do copy, md5:" + md5);
            PatchInfo patch = new PatchInfo();
            patch.setPatchFile(patchFile);
            patch.copyInfo(cachePatch);
            return patch;
        } else {
            return createPatch(patchFile, md5);
        }
    }
}
