package com.alipay.dexpatch.patch;

import android.text.TextUtils;

import com.alipay.dexpatch.DexPatchContext;
import com.alipay.dexpatch.util.DPFileUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Groups a patch's names into modules: a HostDex name belongs to "host", any other to the module
 * the context names for it. Each module's workspace version is derived from the patch file's md5,
 * so another patch gets other workspaces.
 */
public class PatchContextInfo {

    private final DexPatchContext dpContext;
    private final Map<String, Set<String>> modulePatchNames = new HashMap<String, Set<String>>();
    private final Map<String, String> moduleVersions = new HashMap<String, String>();

    /**
     * Both maps are built here once; later calls only read them.
     */
    public PatchContextInfo(PatchInfo patchInfo, DexPatchContext dpContext) {
        this.dpContext = dpContext;
        for (String patchName : patchInfo.getPatchNames()) {
            String module = patchInfo.isHostDex(patchName) ? "host" : dpContext.getModuleName(patchName);
            // A name the context maps to no module is skipped and belongs to no set.
            if (TextUtils.isEmpty(module)) {
                continue;
            }
            Set<String> names = modulePatchNames.get(module);
            if (names == null) {
                names = new HashSet<String>();
                modulePatchNames.put(module, names);
            }
            names.add(patchName);
        }
        // Without a readable file, the name and creation time stand for the patch.
        String patchMd5 = DPFileUtil.getMD5(patchInfo.getFile());
        if (TextUtils.isEmpty(patchMd5)) {
            patchMd5 = DPFileUtil.getMD5(patchInfo.getName() + "_" + patchInfo.getTime());
        }
        for (String module : modulePatchNames.keySet()) {
            // Mixing in the module name gives each module of one patch its own version.
            moduleVersions.put(module, DPFileUtil.getMD5(module + "_" + patchMd5));
        }
    }

    /**
     * The map's live key set; changes through it change this object.
     */
    public Set<String> getModuleNames() {
        return modulePatchNames.keySet();
    }

    public Set<String> getModulePatchNames(String moduleName) {
        // Null for an empty name or an unknown module.
        return TextUtils.isEmpty(moduleName) ? null : modulePatchNames.get(moduleName);
    }

    public boolean hasModule(String moduleName) {
        return !TextUtils.isEmpty(moduleName) && modulePatchNames.containsKey(moduleName);
    }

    /**
     * Not checked against hasModule; the context answers for any name.
     */
    public int getModuleCLType(String moduleName) {
        return dpContext.getClassLoaderType(moduleName);
    }

    public String getModuleWorkspaceVersion(String moduleName) {
        return TextUtils.isEmpty(moduleName) ? null : moduleVersions.get(moduleName);
    }
}
