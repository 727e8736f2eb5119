/*
 * Drives InstantRunManager through init, preload, rollback, addNewPatch and cleanPatches against
 * the Robolectric application's files and class loader. After each step it checks Greeter's answer
 * to see whether a patch is in force. The static patch helper builds a jar whose manifest
 * describes one patch name with its type and configs, signed or not, and PatchRulesTest reuses it.
 * Every step shares the manager singleton, its instant_run directory and the app loader, so order
 * matters: rollback undoes an install before a section expects "original", and cleanPatches(false)
 * clears stored jars between sections.
 */
package com.alipay.instantrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.testutil.TestPatches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

/**
 * Instant run from the manager the start created. One test method: the manager keeps the first
 * context of the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class InstantRunManagerTest {
    /**
     * Set first thing in the test method; the instance patch helper reads its cache directory, so
     * that helper must not run before.
     */
    private Application app;

    /**
     * The name is the patch's key in the manifest, so it is described by "name-PatchType" and
     * "name-Configs". Patch-Name and From-File come from the output file's name, so b.jar later
     * copied to a.jar still reports from-b.jar.
     */
    static File patch(File out, String name, String type, String configs, boolean signed) throws Exception {
        File jar = TestPatches.jar(out, "Patch-Name", out.getName(), "Created-Time", TestPatches.created(),
                "From-File", "from-" + out.getName(), name + "-PatchType", type, name + "-Configs", configs);
        return signed ? TestPatches.sign(jar) : jar;
    }

    private String patch(String file, String name, String configs) throws Exception {
        return patch(new File(app.getCacheDir(), file), name, "instantrun", configs, true).getPath();
    }

    @Test
    public void instantRunFromStart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestPatches.trustTestKey(app);
        InstantRunManager m = InstantRunManager.getInstance();
        assertSame(app, m.getContext());
        File dir = new File(app.getFilesDir(), "instant_run");
        ClassLoader cl = app.getClassLoader();

        // init: a new version drops stored jars; the same version reads them back
        File stored = new File(dir, "a.jar");
        DPFileUtil.copyFileUsingStream(new File(patch("a.jar", "ir1", "PreLoad-true")), stored);
        // The start recorded 10.1.0, so 10.2.0 counts as a new version and a.jar is dropped; the
        // second call with the same 10.2.0 reads b.jar back.
        m.init("10.2.0", false);
        assertFalse(stored.exists());
        DPFileUtil.copyFileUsingStream(new File(patch("b.jar", "ir1", "PreLoad-true,LoadOnAdd-true")), stored);
        m.init("10.2.0", false);
        assertEquals(Collections.singleton("ir1"), m.getPatchNames());
        assertEquals(Collections.singleton("ir1"), m.getPreLoadPatchNames());

        // the start's preload: classes redirected through the patch's loader
        assertEquals("original", Greeter.greet());
        // ir1 succeeds because its loader class PatchLoader_ir1 is on the classpath; ir2 has no
        // stored patch and yields 1.
        assertEquals(16, m.loadPatch("ir1", cl));
        assertEquals("patched", Greeter.greet());
        assertEquals(1, m.loadPatch("ir2", cl));
        String path = stored.getPath();
        assertEquals(16, m.checkPatchStatus(path));
        // The stored patch is already in force, so it needs neither a restart nor an instant load;
        // after rollback the same path counts as instant again.
        assertFalse(m.needRestartProcess(path));
        assertFalse(m.hasInstantPatch(path));
        assertEquals("from-b.jar", m.getPatchFromFile(path));
        // While ir1 is in force, LoadOnAdd alone does not make c.jar instant, but adding
        // ForceInstantRun does for d.jar.
        assertFalse(m.hasInstantPatch(patch("c.jar", "ir1", "LoadOnAdd-true")));
        assertTrue(m.hasInstantPatch(patch("d.jar", "ir1", "LoadOnAdd-true,ForceInstantRun-true")));

        m.rollback();
        assertEquals("original", Greeter.greet());
        assertEquals(0, m.checkPatchStatus(path));
        assertTrue(m.hasInstantPatch(path));

        // addNewPatch: 1 rejected, 16 loaded now, 272 stored for the restart
        m.cleanPatches(false);
        // A missing file, a dexpatch-only jar and an unsigned jar each return 1, and the unsigned
        // one is not copied into instant_run.
        assertEquals(1, m.addNewPatch(new File(app.getCacheDir(), "none.jar").getPath(), true));
        assertEquals(1, m.addNewPatch(patch(new File(app.getCacheDir(), "dp.jar"), "dp", "dexpatch", "", true).getPath(), true));
        assertEquals(1, m.addNewPatch(patch(new File(app.getCacheDir(), "u.jar"), "ir1", "instantrun", "LoadOnAdd-true", false).getPath(), true));
        assertFalse(new File(dir, "u.jar").exists());
        assertEquals(16, m.addNewPatch(patch("e.jar", "ir1", "LoadOnAdd-true"), true));
        assertEquals("patched", Greeter.greet());
        // Adding the same e.jar again while it is in force still returns 16.
        assertEquals(16, m.addNewPatch(patch("e.jar", "ir1", "LoadOnAdd-true"), true));
        // With false as the second argument, f.jar is stored despite LoadOnAdd; g.jar, which lacks
        // LoadOnAdd, is stored despite true.
        assertEquals(272, m.addNewPatch(patch("f.jar", "ir3", "LoadOnAdd-true"), false));
        assertEquals(272, m.addNewPatch(patch("g.jar", "ir4", ""), true));
        // a different patch for a name in force waits for the restart
        String h = patch("h.jar", "ir1", "LoadOnAdd-true");
        assertEquals(272, m.addNewPatch(h, true));
        assertTrue(m.needRestartProcess(h));
        assertEquals(272, m.checkPatchStatus(h));
        // A stored patch leaves its jar plus an optimized dex under opt/ named after the jar.
        assertTrue(new File(dir, "f.jar").exists() && new File(dir, "opt/f.dex").exists());

        // cleanPatches(true) empties the directory down to an empty opt folder and also removes
        // the recorded version.
        m.cleanPatches(true);
        assertEquals(Collections.singletonList("opt"), java.util.Arrays.asList(dir.list()));
        assertEquals(0, new File(dir, "opt").list().length);
        assertNull(app.getSharedPreferences("instant_run", 0).getString("version", null));
        // Restores Greeter to its unpatched answer, so later code in the same JVM starts from
        // "original".
        m.rollback();
        assertEquals("original", Greeter.greet());
    }
}
