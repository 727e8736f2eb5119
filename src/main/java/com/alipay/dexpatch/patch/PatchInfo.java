/*
 * Reads a patch archive's META-INF/PATCH.MF manifest into maps keyed by patch-entry name: running
 * processes, configs, patch types, IDs and host-dex flags. Entries whose type does not qualify as
 * dexpatch on this device's SDK level are dropped. Config flags then answer per-patch and
 * per-module build questions, with the module-to-patch mapping delegated to a lazily created
 * PatchContextInfo. A status bitmask tracks preparing, in use and eliminated, and a latch lets
 * preparation wait until it is released or a time limit passes. setPatchFile must precede init,
 * and initPrepareDelayEnv must run before waitForPrepareDelayTime for any wait to happen.
 */
package com.alipay.dexpatch.patch;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.dexpatch.DexPatchContext;
import com.alipay.dexpatch.DexPatchManager;
import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.dexpatch.util.DPLogger;
import com.alipay.dexpatch.util.DPSystemUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class PatchInfo implements Comparable<PatchInfo> {

    private static final String TAG = "DexP.PatchInfo";

    /**
     * Independent bit flags that are OR-ed into status; for example, preparing plus in use gives 3
     * (0011).
     */
    public static final int STATUS_NONE_MASK = 0;
    public static final int STATUS_PREPARING_MASK = 1; //0001
    public static final int STATUS_IN_USE_MASK = 1 << 1; //0010
    public static final int STATUS_ELIMINATED_MASK = 1 << 2;//0100

    /**
     * Each setter sets or clears only its own bit with |= or &= ~, so the three flags never
     * overwrite each other.
     */
    private int status = STATUS_NONE_MASK;
    /**
     * Null means preparation does not wait; otherwise a count-1 latch that
     * releasePatchPreparationWaiting counts down.
     */
    private CountDownLatch prepareDelayLatch = null;
    /**
     * Upper bound in milliseconds for the wait in waitForPrepareDelayTime.
     */
    private long maxPrepareDelayTime = 0;
    /**
     * Guards replacing the latch and delay time and counting the latch down.
     */
    private final Object stateLock = new Object();

    //Patch creation time
    private Date time;
    //Patch name
    private String name;
    //The corresponding patch File object
    private File patchFile;

    /**
     * Only stored and returned here; the caller that starts preparation supplies it.
     */
    private Future prepareFuture;
    private PatchContextInfo patchContextInfo;

    //"From-File" value from the patch manifest
    private String fromFile;
    /**
     * Read from Target-C-Version and compared by exact string equality in isTargetClientVersion.
     */
    private String targetClientVersion;

    /**
     * Patch name to process-name suffixes; a patch with no entry falls back to the pure-process
     * check in shouldRunOnProcess.
     */
    private Map<String, List<String>> runningProcesses = new HashMap<String, List<String>>();
    /**
     * Patch name to key/value settings parsed from its "-Configs" attribute; every isPatch* flag
     * reads from here.
     */
    private Map<String, Map<String, String>> configs = new HashMap<String, Map<String, String>>();
    /**
     * Patch name to a comma-separated type list; its key set is the list of patch names and drives
     * the dexpatch filtering.
     */
    private Map<String, String> patchTypes = new HashMap<String, String>();
    private Map<String, String> patchIds = new HashMap<String, String>();
    private Map<String, Boolean> hostDexFlags = new HashMap<String, Boolean>();

    /**
     * A ConcurrentHashMap, so setModulePrepared and isModulePrepared need no lock on this object.
     */
    private Map<String, Boolean> modulePrepared = new ConcurrentHashMap<String, Boolean>();

    /**
     * Assumes str ends with suffix, which every caller checks with endsWith first;
     * "core-PatchType" minus "-PatchType" gives "core".
     */
    private static String removeSuffix(String str, String suffix) {
        return str.substring(0, str.length() - suffix.length());
    }

    /**
     * Splits types on commas into a set and skips empty pieces. A single distinct type qualifies
     * only if it is "dexpatch", whatever the SDK. With several types, "dexpatch" must be present
     * and the patch's DexPatchApiLevel config, split on '#', must list the current SDK_INT. For
     * example, "dexpatch,hotfix" with "28#29" passes on SDK 29 but not on 30. "dexpatch,dexpatch"
     * collapses to one type and passes. Empty input or any exception gives false.
     */
    private boolean matchesDexPatchApi(String name, String types) {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(types)) {
            try {
                Set<String> typeSet = new HashSet<String>();
                String[] typeArr = types.split(",");
                for (String t : typeArr) {
                    if (!TextUtils.isEmpty(t)) {
                        typeSet.add(t);
                    }
                }
                if (typeSet.size() > 1) {
                    if (typeSet.contains("dexpatch")) {
                        Map<String, String> patchConfigs = getConfigs(name);
                        if (patchConfigs != null) {
                            String apis = patchConfigs.get("DexPatchApiLevel");
                            if (!TextUtils.isEmpty(apis)) {
                                Set<String> apiSet = new HashSet<String>();
                                String[] apiArr = apis.split("#");
                                for (String a : apiArr) {
                                    if (!TextUtils.isEmpty(a)) {
                                        apiSet.add(a);
                                    }
                                }
                                if (apiSet.contains(String.valueOf(Build.VERSION.SDK_INT))) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                } else if (typeSet.contains("dexpatch")) {
                    return true;
                }
            } catch (Throwable e) {
                DPLogger.printStackTrace(TAG, e, null);
            }
        }
        return false;
    }

    /**
     * Copies only the manifest-derived data. patchFile, status, latch, future, context info and
     * module-prepared flags stay at their fresh values. putAll copies references, so the process
     * lists and config maps are shared with the source.
     */
    public void copyInfo(PatchInfo patchInfo) {
        this.name = patchInfo.name;
        this.time = patchInfo.time;
        this.fromFile = patchInfo.fromFile;
        this.targetClientVersion = patchInfo.targetClientVersion;
        this.runningProcesses.putAll(patchInfo.runningProcesses);
        this.configs.putAll(patchInfo.configs);
        this.patchTypes.putAll(patchInfo.patchTypes);
        this.patchIds.putAll(patchInfo.patchIds);
        this.hostDexFlags.putAll(patchInfo.hostDexFlags);
    }

    /**
     * Null for an empty name or for a patch that had no "-Configs" attribute.
     */
    public Map<String, String> getConfigs(String name) {
        return TextUtils.isEmpty(name) ? null : configs.get(name);
    }

    /**
     * Each of the three flags is true when any patch of the module enables it and the device
     * checks in its isPatch* method pass.
     */
    DexOptimizeParam getDexOptimizeParam(String moduleName) {
        DexOptimizeParam param = new DexOptimizeParam();
        param.enableQImage = isModuleEnableQImage(moduleName); //dex2oat image
        param.forceEnableQDex2Oat = isModuleForceEnableQDex2Oat(moduleName); //dex2oat
        param.forceEnableQSecondDex = isModuleForceEnableQSecondDex(moduleName); //dex2oat secondDex
        return param;
    }

    public File getFile() {
        return patchFile;
    }

    public String getFromFile() {
        return fromFile;
    }

    public int getModuleCLType(String moduleName) {
        return getPatchContextInfo().getModuleCLType(moduleName);
    }

    /**
     * Acquiring the list of modules.
     *
     * @return A set of module names.
     */
    public Set<String> getModuleNames() {
        return getPatchContextInfo().getModuleNames();
    }

    /**
     * Acquiring the list of patches of a module.
     *
     * @return A set of patch names.
     */
    public Set<String> getModulePatchNames(String modulePath) {
        return getPatchContextInfo().getModulePatchNames(modulePath);
    }

    /**
     * Combines the manager's work directory, the module name and the workspace version recorded in
     * the context info.
     */
    public String getModuleWorkspacePath(String moduleName) {
        String patchVersion = getPatchContextInfo().getModuleWorkspaceVersion(moduleName);
        return DPFileUtil.getModuleWorkspacePath(DexPatchManager.getInstance().getPatchWorkDir(), moduleName, patchVersion);
    }

    public String getName() {
        return name;
    }

    /**
     * Synchronized so concurrent callers build a single PatchContextInfo, created from this object
     * and the manager's context. Every module-level query goes through it.
     */
    public synchronized PatchContextInfo getPatchContextInfo() {
        if (patchContextInfo == null) {
            DexPatchContext dpContext = DexPatchManager.getInstance().getDPContext();
            this.patchContextInfo = new PatchContextInfo(this, dpContext);
        }
        return this.patchContextInfo;
    }

    /**
     * Acquiring the ID of a patch entry.
     *
     * @return The patch ID. If the name is empty or no ID exists for it, null is returned.
     */
    public String getPatchID(String patchName) {
        return TextUtils.isEmpty(patchName) ? null : patchIds.get(patchName);
    }

    /**
     * Acquiring the list of patches.
     *
     * @return A set of patch names.
     */
    public Set<String> getPatchNames() {
        // Returns the live key set of patchTypes; after init it holds only the entries that passed
        // the dexpatch filter.
        return patchTypes.keySet();
    }

    public Future getPrepareFuture() {
        return prepareFuture;
    }

    /**
     * Acquiring the list of running processes.
     *
     * @return Names of the running processes. If the name is empty or the list is not found, null is returned.
     */
    public List<String> getRunningProcesses(String name) {
        return TextUtils.isEmpty(name) ? null : runningProcesses.get(name);
    }

    public String getTargetCVersion() {
        return targetClientVersion;
    }

    /**
     * Acquiring the patch creation time.
     *
     * @return The patch creation time. If the creation time is missing, null is returned.
     */
    public Date getTime() {
        return time;
    }

    /**
     * Applies the same test init used for filtering, so after init this is true when at least one
     * entry survived. Exceptions are logged and give false.
     */
    public boolean hasDexPatch() {
        try {
            for (Map.Entry<String, String> e : patchTypes.entrySet()) {
                if (matchesDexPatchApi(e.getKey(), e.getValue())) {
                    return true;
                }
            }
        } catch (Throwable e) {
            DPLogger.printStackTrace(TAG, e, null);
        }
        return false;
    }

    public boolean hasModulePatch(String moduleName) {
        return getPatchContextInfo().hasModule(moduleName);
    }

    /**
     * Opens patchFile as a jar and reads the main attributes of META-INF/PATCH.MF. Any failure,
     * checked or not, is rethrown unchanged through sneakyThrow without being declared.
     */
    public void init() {
        try {
            InputStream in = null;
            JarFile jarFile = null;
            try {
                jarFile = new JarFile(patchFile);
                JarEntry entry = jarFile.getJarEntry("META-INF/PATCH.MF");
                in = jarFile.getInputStream(entry);
                Manifest mf = new Manifest(in);
                Attributes attr = mf.getMainAttributes();
                name = attr.getValue("Patch-Name");
                // Parsed with the Date(String) constructor, so Created-Time must be in a form that
                // constructor accepts.
                time = new Date(attr.getValue("Created-Time"));
                fromFile = attr.getValue("From-File");
                targetClientVersion = attr.getValue("Target-C-Version");
                // Each key is a patch name followed by a suffix that selects the target map; for
                // example, "core-RProcesses: main,remote" gives runningProcesses["core"] = [main,
                // remote].
                Set<Object> attributes = attr.keySet();
                for (Object attribute : attributes) {
                    Attributes.Name attrName = (Attributes.Name) attribute;
                    String key = attrName.toString();
                    if (key.endsWith("-RProcesses")) {
                        String v = attr.getValue(attrName);
                        List<String> processes = Arrays.asList(v.split(","));
                        runningProcesses.put(removeSuffix(key, "-RProcesses"), processes);
                    } else if (key.endsWith("-Configs")) {
                        String confName = removeSuffix(key, "-Configs");
                        Map<String, String> configMap = configs.get(confName);
                        if (configMap == null) {
                            configMap = new HashMap<String, String>();
                            configs.put(confName, configMap);
                        }
                        String v = attr.getValue(attrName);
                        // A value such as "MergeMode-false,UseSpeedCompile-true" gives
                        // {MergeMode=false, UseSpeedCompile=true}. A chunk that does not split on
                        // '-' into exactly two parts is dropped, so a value that itself contains
                        // '-' is not stored.
                        String[] confChunks = v.split(",");
                        for (String confChunk : confChunks) {
                            String[] array = confChunk.split("-");
                            if (array.length == 2) {
                                configMap.put(array[0], array[1]);
                            }
                        }
                    } else if (key.endsWith("-PatchType")) {
                        String v = attr.getValue(attrName);
                        patchTypes.put(removeSuffix(key, "-PatchType"), v);
                    } else if (key.endsWith("-PatchID")) {
                        String v = attr.getValue(attrName);
                        patchIds.put(removeSuffix(key, "-PatchID"), v);
                    } else if (key.endsWith("-HostDex")) {
                        String v = attr.getValue(attrName);
                        // Only the exact string "true" sets the flag; any other value stores
                        // false.
                        hostDexFlags.put(removeSuffix(key, "-HostDex"), "true".equals(v));
                    }
                }

                //remove un-dex patch
                Set<String> patchNames = patchTypes.keySet();
                Set<String> unDexPatch = new HashSet<String>();
                for (String n : patchNames) {
                    if (!isDexPatch(n)) {
                        unDexPatch.add(n);
                    }
                }
                for (String n : unDexPatch) {
                    patchTypes.remove(n);
                    runningProcesses.remove(n);
                    configs.remove(n);
                    patchIds.remove(n);
                    hostDexFlags.remove(n);
                }
            } finally {
                if (null != jarFile) {
                    jarFile.close();
                }
                if (null != in) {
                    in.close();
                }
            }
        } catch (Throwable t) {
            throw PatchInfo.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Reads "delayPrepare" and "delayMaxTime" from the bundle. A null bundle or a read error means
     * no delay. When a delay is requested, a fresh count-1 latch replaces any earlier one; for
     * example, true with 3000 makes the wait last at most 3000 ms. A delay time of 0 makes the
     * await return at once.
     */
    public void initPrepareDelayEnv(Bundle preparationOptions) {
        synchronized (this.stateLock) {
            DPLogger.i(TAG, "initPrepareDelayEnv:" + name);
            boolean shouldDelay = false;
            long delayTime = 0;
            if (preparationOptions != null) {
                try {
                    shouldDelay = preparationOptions.getBoolean("delayPrepare", false);
                    delayTime = preparationOptions.getLong("delayMaxTime", 0);
                } catch (Throwable t) {
                    DPLogger.printStackTrace(TAG, t, "initPrepareDelayEnv warn");
                }
            }
            DPLogger.i(TAG, "shouldDelay=" + shouldDelay + ", maxDelayTime=" + delayTime);
            if (shouldDelay) {
                prepareDelayLatch = new CountDownLatch(1);
                maxPrepareDelayTime = delayTime;
            } else {
                prepareDelayLatch = null;
                maxPrepareDelayTime = 0;
            }
        }
    }

    /**
     * Looks up the entry's type list and applies matchesDexPatchApi; init uses it to filter
     * entries.
     */
    public boolean isDexPatch(String patchName) {
        return !TextUtils.isEmpty(patchName) && matchesDexPatchApi(patchName, patchTypes.get(patchName));
    }

    public boolean isEliminated() {
        return (status & STATUS_ELIMINATED_MASK) == STATUS_ELIMINATED_MASK;
    }

    /**
     * An absent flag or an empty name reads as false, which avoids unboxing null.
     */
    public boolean isHostDex(String patchName) {
        if (TextUtils.isEmpty(patchName)) {
            return false;
        } else {
            Boolean flag = hostDexFlags.get(patchName);
            return flag != null && flag;
        }
    }

    public boolean isInUse() {
        return (status & STATUS_IN_USE_MASK) == STATUS_IN_USE_MASK;
    }

    /**
     * True when any patch of the module has DisablePCOat=true. An empty name or a module with no
     * patch names gives false. The next three module checks follow the same any-patch pattern.
     */
    public boolean isModuleDisablePCOat(String moduleName) {
        if (TextUtils.isEmpty(moduleName)) {
            return false;
        }
        Set<String> modulePatchNames = getModulePatchNames(moduleName);
        if (modulePatchNames != null) {
            for (String p : modulePatchNames) {
                if (isPatchDisablePCOat(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isModuleEnableDexImage(String moduleName) {
        if (TextUtils.isEmpty(moduleName)) {
            return false;
        }
        Set<String> modulePatchNames = getModulePatchNames(moduleName);
        if (modulePatchNames != null) {
            for (String p : modulePatchNames) {
                if (isPatchEnableDexImage(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the flag set by setModulePrepared; unknown or empty module names read as not prepared.
     */
    public boolean isModulePrepared(String moduleName) {
        if (TextUtils.isEmpty(moduleName)) {
            return false;
        } else {
            Boolean preparedFlag = modulePrepared.get(moduleName);
            return preparedFlag != null && preparedFlag;
        }
    }

    /**
     * Because isPatchUseMerge defaults to true, the module merges unless every one of its patches
     * sets MergeMode=false.
     */
    public boolean isModuleUseMerge(String moduleName) {
        if (TextUtils.isEmpty(moduleName)) {
            return false;
        }
        Set<String> modulePatchNames = getModulePatchNames(moduleName);
        if (modulePatchNames != null) {
            for (String p : modulePatchNames) {
                if (isPatchUseMerge(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isModuleUseSpeedCompile(String moduleName) {
        if (TextUtils.isEmpty(moduleName)) {
            return false;
        }
        Set<String> modulePatchNames = getModulePatchNames(moduleName);
        if (modulePatchNames != null) {
            for (String p : modulePatchNames) {
                if (isPatchUseSpeedCompile(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isPatchDisablePCOat(String patchName) {
        if (TextUtils.isEmpty(patchName)) {
            return false;
        }
        Map<String, String> patchConfig = getConfigs(patchName);
        return patchConfig != null && "true".equals(patchConfig.get("DisablePCOat"));
    }

    /**
     * Applies only on SDK N through Q inclusive and only when DPSystemUtil reports a 32-bit
     * runtime; then EnableDexImage must be "true".
     */
    public boolean isPatchEnableDexImage(String patchName) {
        if (TextUtils.isEmpty(patchName)) {
            return false;
        }
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.N || sdk > Build.VERSION_CODES.Q) {
            return false;
        }
        if (DPSystemUtil.is64Bit()) {
            return false;
        }
        Map<String, String> patchConfig = getConfigs(patchName);
        return patchConfig != null && "true".equals(patchConfig.get("EnableDexImage"));
    }

    //upgrade q image
    private boolean isModuleEnableQImage(String moduleName) {
        if (TextUtils.isEmpty(moduleName)) {
            return false;
        }
        Set<String> modulePatchNames = getModulePatchNames(moduleName);
        if (modulePatchNames != null) {
            for (String p : modulePatchNames) {
                if (isPatchEnableQImage(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies only when SDK_INT equals Q exactly and DPSystemUtil does not report an x86 CPU.
     */
    private boolean isPatchEnableQImage(String patchName) {
        if (TextUtils.isEmpty(patchName)) {
            return false;
        }
        int sdk = Build.VERSION.SDK_INT;
        if (sdk != Build.VERSION_CODES.Q) {
            return false;
        }
        //not on x86
        if (DPSystemUtil.isX86CPU()) {
            return false;
        }
        Map<String, String> patchConfig = getConfigs(patchName);
        return patchConfig != null && "true".equals(patchConfig.get("EnableQImage"));
    }

    //Forced upgrade q dex2oat
    private boolean isModuleForceEnableQDex2Oat(String moduleName) {
        if (TextUtils.isEmpty(moduleName)) {
            return false;
        }
        Set<String> modulePatchNames = getModulePatchNames(moduleName);
        if (modulePatchNames != null) {
            for (String p : modulePatchNames) {
                if (isPatchForceEnableQDex2Oat(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Has the same SDK and CPU gate as EnableQImage but reads ForceEnableQDex2Oat.
     */
    private boolean isPatchForceEnableQDex2Oat(String patchName) {
        if (TextUtils.isEmpty(patchName)) {
            return false;
        }
        int sdk = Build.VERSION.SDK_INT;
        if (sdk != Build.VERSION_CODES.Q) {
            return false;
        }
        //not on x86
        if (DPSystemUtil.isX86CPU()) {
            return false;
        }
        Map<String, String> patchConfig = getConfigs(patchName);
        return patchConfig != null && "true".equals(patchConfig.get("ForceEnableQDex2Oat"));
    }

    //Forced upgrade q and later dex2oat secondDex
    private boolean isModuleForceEnableQSecondDex(String moduleName) {
        if (TextUtils.isEmpty(moduleName)) {
            return false;
        }
        Set<String> modulePatchNames = getModulePatchNames(moduleName);
        if (modulePatchNames != null) {
            for (String p : modulePatchNames) {
                if (isPatchForceEnableQSecondDex(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies on Q and every later SDK, with no CPU check.
     */
    private boolean isPatchForceEnableQSecondDex(String patchName) {
        if (TextUtils.isEmpty(patchName)) {
            return false;
        }
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.Q) {
            return false;
        }
        Map<String, String> patchConfig = getConfigs(patchName);
        return patchConfig != null && "true".equals(patchConfig.get("ForceEnableQSecondDex"));
    }


    /**
     * Opt-out flag: an empty name, a missing config or a missing MergeMode all give true. Only the
     * exact value "false" disables merging.
     */
    public boolean isPatchUseMerge(String patchName) {
        if (TextUtils.isEmpty(patchName)) {
            return true;
        }
        Map<String, String> patchConfig = getConfigs(patchName);
        return patchConfig == null || !"false".equals(patchConfig.get("MergeMode"));
    }

    /**
     * Opt-in flag: only UseSpeedCompile exactly "true" enables it.
     */
    public boolean isPatchUseSpeedCompile(String patchName) {
        if (TextUtils.isEmpty(patchName)) {
            return false;
        }
        Map<String, String> patchConfig = getConfigs(patchName);
        return patchConfig != null && "true".equals(patchConfig.get("UseSpeedCompile"));
    }

    public boolean isPreparing() {
        return (status & STATUS_PREPARING_MASK) == STATUS_PREPARING_MASK;
    }

    /**
     * Both values must be non-empty and exactly equal; no version ordering is applied.
     */
    public boolean isTargetClientVersion(String appVersion) {
        return !(TextUtils.isEmpty(targetClientVersion) || TextUtils.isEmpty(appVersion)) && targetClientVersion.equals(appVersion);
    }

    /**
     * Lets a waiting preparation continue before its time limit. It does nothing when no delay is
     * set up, and extra calls leave the count at zero.
     */
    public void releasePatchPreparationWaiting() {
        synchronized (this.stateLock) {
            DPLogger.i(TAG, "releasePatchPreparationWaiting:" + name);
            if (prepareDelayLatch != null) {
                prepareDelayLatch.countDown();
            }
        }
    }

    /**
     * For example, status 0110 with setEliminated(false) becomes 0010, so the in-use bit is kept.
     */
    public void setEliminated(boolean eliminated) {
        if (eliminated) {
            this.status |= STATUS_ELIMINATED_MASK;
        } else {
            this.status &= ~STATUS_ELIMINATED_MASK;
        }
    }

    public void setInUse(boolean inUse) {
        if (inUse) {
            this.status |= STATUS_IN_USE_MASK;
        } else {
            this.status &= ~STATUS_IN_USE_MASK;
        }
    }

    /**
     * Empty module names are ignored, so isModulePrepared keeps returning false for them.
     */
    public void setModulePrepared(String moduleName, boolean flag) {
        if (!TextUtils.isEmpty(moduleName)) {
            modulePrepared.put(moduleName, flag);
        }
    }

    public void setPatchFile(File patchFile) {
        this.patchFile = patchFile;
    }

    public void setPrepareCalled(boolean called) {
        if (called) {
            this.status |= STATUS_PREPARING_MASK;
        } else {
            this.status &= ~STATUS_PREPARING_MASK;
        }
    }

    public void setPrepareFuture(Future prepareFuture) {
        this.prepareFuture = prepareFuture;
    }

    /**
     * Checks each patch of the module. A patch with no process list matches when the manager's
     * context exists and is not a pure process. Otherwise it matches when processName ends with a
     * listed entry; for example, ["remote"] matches "app:remote". One matching patch is enough.
     * Empty arguments or a module without patches give false.
     */
    public boolean shouldRunOnProcess(String moduleName, String processName) {
        if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(processName)) {
            return false;
        }
        boolean match = false;
        Set<String> patches = getPatchContextInfo().getModulePatchNames(moduleName);
        if (patches != null && patches.size() > 0) {
            for (String patch : patches) {
                List<String> activeProcesses = runningProcesses.get(patch);
                if (activeProcesses == null) {
                    try {
                        DexPatchContext dpContext = DexPatchManager.getInstance().getDPContext();
                        if (dpContext != null && !dpContext.isPureProcess()) {
                            match = true;
                        }
                    } catch (Throwable e) {
                        DPLogger.printStackTrace(TAG, e, "shouldRunOnProcess check error");
                    }
                } else {
                    for (String activeProcess : activeProcesses) {
                        if (!TextUtils.isEmpty(activeProcess) && processName.endsWith(activeProcess)) {
                            match = true;
                        }
                    }
                }
            }
        }
        return match;
    }

    @Override
    public String toString() {
        return "Patch{mTime=" + time + ", mName='" + name + '\'' + ", mFile=" + patchFile + ", mFromFile=" + fromFile + '}';
    }

    /**
     * Reads the latch into a local variable, so the null check and the await use the same object
     * even if the field is replaced meanwhile. It blocks until release or until
     * maxPrepareDelayTime ms pass. An interruption or other error is logged and the method
     * returns.
     */
    public void waitForPrepareDelayTime() {
        try {
            DPLogger.i(TAG, "start waitForPrepareDelayTime:" + maxPrepareDelayTime);
            CountDownLatch latch = prepareDelayLatch;
            if (latch != null) {
                latch.await(maxPrepareDelayTime, TimeUnit.MILLISECONDS);
            }
            DPLogger.i(TAG, "end waitForPrepareDelayTime:" + maxPrepareDelayTime);
        } catch (Throwable t) {
            DPLogger.printStackTrace(TAG, t, "waitForPrepareDelayTime error");
        }
    }


    /**
     * Orders patches by creation time, oldest first, so sorting a list puts the earliest-created
     * patch at the front.
     */
    @Override
    public int compareTo(PatchInfo o) {
        return time.compareTo(o.getTime());
    }

    //Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the cast is erased, so the
        // original throwable is thrown as is with no cast check.
        throw (T) thrown;
    }
}
