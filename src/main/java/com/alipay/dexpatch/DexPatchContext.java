package com.alipay.dexpatch;

import java.io.File;
import java.util.List;

/**
 * What the dex patch framework asks of the host app.
 */
public interface DexPatchContext {

    /**
     * 0 loads the module through the app's PathClassLoader, any other type through customPatch.
     */
    int getClassLoaderType(String bundleName);

    String getOriginDexFilePath(String originDexFileName);

    String getModuleName(String clazzName);

    /**
     * Called for modules whose getClassLoaderType is not 0. The return value reports whether the
     * dex files were put into cl.
     */
    boolean customPatch(ClassLoader cl, List<File> dexFiles, String optDirPath);

    String[] classesLoadByOriginClassLoader();

    boolean loadByOriginClassLoader(int cltype, String className);

    void onPatchPrepared(String patchVersion);

    /**
     * DexPatchManager calls this when an eliminated patch is still loaded here. It calls
     * triggerKillPureProcesses when the processes can be killed at once.
     */
    void triggerKillProcess();

    void beforeModulePatchLoad(String module);

    boolean isPureProcess();

    void triggerKillPureProcesses(List<String> processNames);
}
