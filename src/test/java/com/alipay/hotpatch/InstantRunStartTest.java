package com.alipay.hotpatch;

import static com.alipay.hotpatch.HotpatchFixture.patch;
import static com.alipay.hotpatch.HotpatchFixture.release;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alipay.android.phone.mobilecommon.dynamicrelease.processor.hotpatch.HotpatchProcessor;
import com.alipay.instantrun.Greeter;
import com.alipay.instantrun.InstantRunManager;
import com.alipay.testutil.TestPatches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Instant-run patches run through the class loader the start joins to instant run: at once when
 * loaded on add, after the next start when stored, and never when unsigned. A class of its own, so
 * no earlier registration of a loader helps.
 */
@RunWith(RobolectricTestRunner.class)
public class InstantRunStartTest {

    @Test
    public void patchedCodeRunsFromTheStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestPatches.trustTestKey(app);
        InstantRunManager manager = InstantRunManager.getInstance();

        // A LoadOnAdd patch handed over by the hotpatch processor is installed during this call,
        // so the very next greet() already goes through it.
        assertTrue(new HotpatchProcessor(app).processDynamicRelease(null,
                release("v1", "11", patch(app, "now.jar", "ir1", "instantrun", "LoadOnAdd-true", true))));
        assertEquals("patched", Greeter.greet());

        // stored without PreLoad: runs once the start runs again
        manager.rollback();
        manager.cleanPatches(false);
        // 272 means stored for the restart and not loaded now; the rollback and clean first leave
        // no ir1 in force and no stored jar from before.
        assertEquals(272, manager.addNewPatch(patch(app, "later.jar", "ir1", "instantrun", "", true), false));
        assertEquals("original", Greeter.greet());
        // Running onCreate again repeats the start, and the start is what installs stored patches.
        app.onCreate();
        assertEquals("patched", Greeter.greet());

        // an unsigned PreLoad patch stored for the restart is never installed
        manager.rollback();
        manager.cleanPatches(false);
        // The last argument false leaves the jar unsigned; the manager still answers 272, but the
        // restart below refuses to install it.
        assertEquals(272, manager.addNewPatch(patch(app, "u.jar", "ir1", "instantrun", "PreLoad-true", false), false));
        app.onCreate();
        assertEquals("original", Greeter.greet());
    }
}
