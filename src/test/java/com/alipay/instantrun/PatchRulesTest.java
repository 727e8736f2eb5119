/*
 * Checks the rules beneath the manager directly on PatchFactory and PatchRuntimeManager: parsing a
 * patch jar, choosing the processes a patch runs in, and installing into the app class loader. One
 * test method runs the steps in order, because the first install of ir1 must come before the
 * forced replacement and the status check.
 */
package com.alipay.instantrun;

import static com.alipay.instantrun.InstantRunManagerTest.patch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.instantrun.runtime.PatchRuntimeManager;
import com.alipay.testutil.TestPatches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

/**
 * The rules instant run rests on: the parse cache, the process rule and the install result bits.
 */
@RunWith(RobolectricTestRunner.class)
public class PatchRulesTest {

    @Test
    public void rules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = app.getCacheDir();
        ClassLoader cl = app.getClassLoader();
        TestPatches.trustTestKey(app);

        // the md5 cache hands out a copy pointed at the new file
        File a = patch(new File(dir, "a.jar"), "ir1", "dexpatch,instantrun", "LoadOnAdd-true", true);
        File a2 = new File(dir, "a2.jar");
        DPFileUtil.copyFileUsingStream(a, a2);
        // Both files hold the same bytes. The second lookup comes from the cache, yet it is a
        // distinct Patch whose file is a2, so object identity tells nothing about content.
        Patch first = PatchFactory.getPatch(a);
        Patch copy = PatchFactory.getPatch(a2);
        assertNotSame(first, copy);
        assertSame(a, first.getFile());
        assertSame(a2, copy.getFile());
        assertTrue(copy.isInstantRun("ir1") && copy.getLoadOnAdd("ir1") && !copy.getPreLoad("ir1"));

        // RProcesses: a listed piece must end the process name
        Patch p = PatchFactory.getPatch(TestPatches.sign(TestPatches.jar(new File(dir, "p.jar"),
                "Created-Time", TestPatches.created(), "ir5-PatchType", "instantrun", "ir5-RProcesses", ",push")));
        // ",push" lists an empty piece and "push". "app:push" ends with push, while plain "app"
        // matches neither, so the empty piece matches nothing. first has no RProcesses and runs in
        // "app".
        assertTrue(p.shouldRunOnProcess("ir5", "app:push"));
        assertFalse(p.shouldRunOnProcess("ir5", "app"));
        assertTrue(first.shouldRunOnProcess("ir1", "app"));

        // install bits: a forced different patch replaces in place, no loader class fails
        assertEquals(16, PatchRuntimeManager.installPatch(first, "ir1", cl));
        Patch forced = PatchFactory.getPatch(patch(new File(dir, "b.jar"), "ir1", "instantrun", "ForceInstantRun-true", true));
        assertEquals(16, PatchRuntimeManager.installPatch(forced, "ir1", cl));
        assertTrue(PatchRuntimeManager.isSamePatch(forced, "ir1"));
        assertEquals(16, PatchRuntimeManager.checkPatchStatus(Collections.singletonList("ir1")));
        assertEquals("patched", Greeter.greet());
        // No PatchLoader_ir5 class exists, so the install yields 1 and the name stays untriggered.
        assertEquals(1, PatchRuntimeManager.installPatch(p, "ir5", cl));
        assertFalse(PatchRuntimeManager.isPatchTriggered("ir5"));
    }
}
