package com.alipay.instantrun;

import android.os.Build;
import android.text.TextUtils;

import com.alipay.instantrun.runtime.InstantRunException;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * One patch jar as its META-INF/PATCH.MF describes it. The per-name entries (`<name>-PatchType`,
 * `<name>-Configs`, `<name>-RProcesses`) are read from the kept attributes when asked. Patches
 * sort by creation time.
 */
public class Patch implements Comparable<Patch>, Cloneable {
    private static final String TYPE_INSTANT_RUN = "instantrun";

    private File mFile;
    private Date mTime;
    private String mFromFile;
    private Attributes mAttributes;
    private Set<String> mPatchNames;

    public void setPatchFile(File file) {
        this.mFile = file;
    }

    public File getFile() {
        return this.mFile;
    }

    /**
     * Reads the manifest of the patch file. A missing manifest or a missing or unparseable
     * Created-Time fails with InstantRunException.
     */
    public void init() {
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(this.mFile);
            Attributes attr = new Manifest(jarFile.getInputStream(
                    jarFile.getJarEntry("META-INF/PATCH.MF"))).getMainAttributes();
            // mTime drives compareTo, so a patch must pass init before it is sorted.
            this.mTime = new Date(attr.getValue("Created-Time"));
            this.mFromFile = attr.getValue("From-File");
            // Every PatchType key is collected, whatever framework it lists; isInstantRun tells
            // them apart later.
            Set<String> names = new HashSet<String>();
            for (Object key : attr.keySet()) {
                String k = key.toString();
                if (k.endsWith("-PatchType")) {
                    names.add(k.substring(0, k.length() - "-PatchType".length()));
                }
            }
            // Set only after everything parsed, so a failed init leaves the fields as they were.
            this.mAttributes = attr;
            this.mPatchNames = names;
        } catch (Throwable t) {
            throw new InstantRunException("init patch failed: " + this.mFile, t);
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (Throwable ignored) {
                    // nothing to release any more
                }
            }
        }
    }

    public String getFromFile() {
        return this.mFromFile;
    }

    /**
     * Every name with a PatchType, of whatever framework.
     */
    public Set<String> getPatchNames() {
        return this.mPatchNames;
    }

    public boolean hasInstantRunPatch() {
        // mPatchNames is set by init; before it this loop throws.
        for (String name : this.mPatchNames) {
            if (isInstantRun(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The PatchType may list several frameworks separated by ','.
     */
    public boolean isInstantRun(String name) {
        String types = this.mAttributes.getValue(name + "-PatchType");
        // Exact piece match: "dex,instantrun" is true, "dex, instantrun" is false.
        return types != null && Arrays.asList(types.split(",")).contains(TYPE_INSTANT_RUN);
    }

    /**
     * Off unless set: classes enter a running process only when the patch declares that safe;
     * otherwise the patch waits for the next start.
     */
    public boolean getLoadOnAdd(String name) {
        return getConfig(name, "LoadOnAdd");
    }

    /**
     * Only Android 5.0 asks the patch: there loading into a running process is allowed only when
     * the patch sets the key, because that runtime is the one the flag exists for. Every other
     * version may load.
     */
    public boolean canLoadOnAddOn5_0(String name) {
        // LOLLIPOP is API level 21; any other level returns true without reading the config.
        return Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP || getConfig(name, "CanLoadOnAddOn5_0");
    }

    /**
     * Without a list the name runs in every process; with one, processName must end with a
     * listed piece, so "app:push" matches "push".
     */
    public boolean shouldRunOnProcess(String name, String processName) {
        String processes = this.mAttributes.getValue(name + "-RProcesses");
        if (processes == null) {
            return true;
        }
        for (String piece : processes.split(",")) {
            // An empty piece, as in "push,,sync", is skipped because every name ends with it; a
            // null processName matches nothing. Any suffix counts, so "push" also matches
            // "app:xpush".
            if (!TextUtils.isEmpty(piece) && processName != null && processName.endsWith(piece)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Off unless set: a name already in force in this process is replaced in place only when the
     * newer patch demands it; otherwise the replacement waits for a restart.
     */
    public boolean forceInstantRun(String name) {
        return getConfig(name, "ForceInstantRun");
    }

    /**
     * Off unless set: only names that must be in place before the app's frameworks start are
     * loaded by the start itself; the rest load when their class loader registers.
     */
    public boolean getPreLoad(String name) {
        return getConfig(name, "PreLoad");
    }

    /**
     * True when `<name>-Configs` holds the pair "key-true".
     */
    private boolean getConfig(String name, String key) {
        String configs = this.mAttributes.getValue(name + "-Configs");
        // Only the exact text "key-true" counts; "key-false", a missing key or "key-TRUE" all give
        // false.
        return configs != null && Arrays.asList(configs.split(",")).contains(key + "-true");
    }

    /**
     * A copy sharing the parsed manifest, which is never changed after init; setPatchFile on the
     * copy leaves the original alone.
     */
    @Override
    public Patch clone() {
        try {
            // Shallow: the copy shares mAttributes and mPatchNames; only mFile can be changed
            // apart.
            return (Patch) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InstantRunException("clone failed", e);
        }
    }

    @Override
    public int compareTo(Patch another) {
        // Ascending order puts the oldest patch first; both patches need init, or mTime is null
        // and this throws.
        return this.mTime.compareTo(another.mTime);
    }

    @Override
    public String toString() {
        return "Patch{time=" + this.mTime + ", file=" + this.mFile + ", fromFile=" + this.mFromFile + "}";
    }
}
