/*
 * Builds small patch jars and checks what the patch layer reads from them. It covers
 * PatchInfoFactory's parse of the manifest headers and the per-object state it hands out, the
 * order Collections.sort gives DexInfo entries, and the ModuleInfo file written and read under a
 * lock file. Every test runs under Robolectric and writes into the application's cache or files
 * dir.
 */
package com.alipay.dexpatch.patch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.testutil.TestPatches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reading a dex patch and the rules preparation rests on: dex order, module info. */
@RunWith(RobolectricTestRunner.class)
public class PatchRulesTest {

    /**
     * Writes a patch jar with the given name into the cache dir; kv holds header names and values
     * in alternating order, as every caller passes them.
     */
    private static File jar(String name, String... kv) throws Exception {
        return TestPatches.jar(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), kv);
    }

    @Test
    public void patchInfoIsParsedOncePerContentAndGivesFreshStatePerCall() throws Exception {
        // Two patch names share the jar: fix, of type dexpatch, and ir, of type instantrun. In
        // fix-Configs only the two key-value items survive parsing: flag has no dash and a-b-c has
        // two, and neither appears in the map asserted below.
        File a = jar("a.jar", "Patch-Name", "n", "Created-Time", TestPatches.created(), "From-File", "f",
                "Target-C-Version", "10.1.0", "fix-PatchType", "dexpatch",
                "fix-Configs", "MergeMode-false,UseSpeedCompile-true,flag,a-b-c", "fix-RProcesses", "x:push,x:lite1",
                "fix-PatchID", "id1", "fix-HostDex", "true", "ir-PatchType", "instantrun", "ir-PatchID", "id2");
        // b holds the same bytes as a under another path, so the factory sees identical content
        // twice; the state set on p1 below must not show on p2.
        File b = new File(a.getParentFile(), "b.jar");
        DPFileUtil.copyFileUsingStream(a, b);
        PatchInfo p1 = PatchInfoFactory.getPatchInfo(a);
        p1.setModulePrepared("host", true);
        p1.setEliminated(true);
        PatchInfo p2 = PatchInfoFactory.getPatchInfo(b);
        assertNotSame(p1, p2);
        assertEquals(b, p2.getFile());
        assertFalse(p2.isModulePrepared("host"));
        assertFalse(p2.isEliminated());

        assertEquals("n", p2.getName());
        assertEquals("f", p2.getFromFile());
        // Although the ir headers are present, ir is not among the names and has no ID; only fix
        // is reported.
        assertEquals(Collections.singleton("fix"), p2.getPatchNames());
        assertNull(p2.getPatchID("ir"));
        assertEquals("id1", p2.getPatchID("fix"));
        Map<String, String> configs = new HashMap<>();
        configs.put("MergeMode", "false");
        configs.put("UseSpeedCompile", "true");
        assertEquals(configs, p2.getConfigs("fix"));
        assertFalse(p2.isPatchUseMerge("fix"));
        assertTrue(p2.isPatchUseSpeedCompile("fix"));
        // fix-RProcesses is split on commas, keeping the written order.
        assertEquals(Arrays.asList("x:push", "x:lite1"), p2.getRunningProcesses("fix"));
        assertTrue(p2.isHostDex("fix"));
        // The target version must match exactly, so 10.2.0 is rejected.
        assertTrue(p2.isTargetClientVersion("10.1.0"));
        assertFalse(p2.isTargetClientVersion("10.2.0"));
        assertTrue(p2.hasDexPatch());
    }

    @Test
    public void hasDexPatchWithSeveralTypesNeedsTheRunningApiLevel() throws Exception {
        String created = TestPatches.created();
        // With dexpatch and andfix both listed, DexPatchApiLevel decides: on this host's API level
        // 35, 28#35 counts as a dex patch and 28#29 does not, while andfix alone gives false.
        assertTrue(PatchInfoFactory.getPatchInfo(jar("m1.jar", "Created-Time", created,
                "fix-PatchType", "dexpatch,andfix", "fix-Configs", "DexPatchApiLevel-28#35")).hasDexPatch());
        assertFalse(PatchInfoFactory.getPatchInfo(jar("m2.jar", "Created-Time", created,
                "fix-PatchType", "dexpatch,andfix", "fix-Configs", "DexPatchApiLevel-28#29")).hasDexPatch());
        assertFalse(PatchInfoFactory.getPatchInfo(jar("m3.jar", "Created-Time", created,
                "fix-PatchType", "andfix")).hasDexPatch());
    }

    private static DexInfo dex(int type, String entry) {
        DexInfo info = new DexInfo();
        info.type = type;
        info.entryName = entry;
        return info;
    }

    @Test
    public void patchDexSortsBeforeApkDexAndApkDexByClassesIndex() {
        // Type 1 entries sort before type 0. Among type 0, classes.dex comes first and the rest go
        // by numeric index, so classes2 precedes classes10 though it would follow it as plain
        // text.
        List<DexInfo> list = new ArrayList<>(Arrays.asList(dex(0, "classes10.dex"), dex(0, "classes2.dex"),
                dex(1, "fix/classes.dex"), dex(0, "classes.dex")));
        Collections.sort(list);
        List<String> names = new ArrayList<>();
        for (DexInfo info : list) {
            names.add(info.entryName);
        }
        assertEquals(Arrays.asList("fix/classes.dex", "classes.dex", "classes2.dex", "classes10.dex"), names);
    }

    @Test
    public void moduleInfoRoundTripsAndReadsNullWhenMissingOrIncomplete() {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "ws/patch.info");
        File lock = new File(app.getFilesDir(), "ws/lock.info");
        // Nothing has been written yet, so reading the missing file yields null.
        assertNull(ModuleInfo.readAndCheckPropertyWithLock(file, lock));

        ModuleInfo info = new ModuleInfo();
        info.fingerPrint = "fp";
        info.runtimeEnv = "env";
        info.originApk = "/a.apk";
        info.originApkMd5 = "m";
        info.dexFiles = new String[]{"classes.dex", "classes2.dex"};
        info.dexFilesMd5 = new String[]{"d1", "d2"};
        info.oatFiles = new String[]{"classes.odex", "classes2.odex"};
        info.oatFilesMd5 = new String[]{"o1", "o2"};
        assertTrue(ModuleInfo.rewriteModuleInfoFileWithLock(file, info, lock));
        ModuleInfo read = ModuleInfo.readAndCheckPropertyWithLock(file, lock);
        assertEquals(Arrays.asList("fp", "env", "/a.apk", "m"),
                Arrays.asList(read.fingerPrint, read.runtimeEnv, read.originApk, read.originApkMd5));
        assertArrayEquals(info.dexFiles, read.dexFiles);
        assertArrayEquals(info.dexFilesMd5, read.dexFilesMd5);
        assertArrayEquals(info.oatFiles, read.oatFiles);
        assertArrayEquals(info.oatFilesMd5, read.oatFilesMd5);

        // With four oat files and one checksum, the write still reports success, but the read-back
        // is refused as incomplete and returns null.
        info.oatFilesMd5 = new String[]{"o1"};
        assertTrue(ModuleInfo.rewriteModuleInfoFileWithLock(file, info, lock));
        assertNull(ModuleInfo.readAndCheckPropertyWithLock(file, lock));
    }
}
