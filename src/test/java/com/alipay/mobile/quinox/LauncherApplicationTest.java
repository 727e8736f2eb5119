/*
 * Checks what the application start leaves in place: LauncherApplication as the Robolectric
 * application and the wrapper's instance, the logging product version, the instant-run and
 * dex-patch managers bound to the app, and a kill request recorded at once. It then prints a
 * summary of paths and flags for a person running the start.
 */
package com.alipay.mobile.quinox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.alipay.dexpatch.DexPatchManager;
import com.alipay.dexpatch.compat.ContextImpl;
import com.alipay.instantrun.InstantRunManager;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.quinox.application.LauncherApplicationWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric creates LauncherApplication from the manifest and the start sets the
 * frameworks up. Prints what the start set up (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherApplicationTest {

    @Test
    public void startSetsUpEveryFramework() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LauncherApplication);
        assertSame(app, LauncherApplicationWrapper.getInstance().getApplication());
        assertEquals("10.1.0", LoggerFactory.getLogContext().getProductVersion());

        InstantRunManager instantRun = InstantRunManager.getInstance();
        assertSame(app, instantRun.getContext());
        assertTrue(instantRun.getOptDir().isDirectory());
        // InstantRunManager.init compares its version argument against this stored value, as
        // InstantRunManagerTest shows with 10.2.0.
        assertEquals("10.1.0", app.getSharedPreferences("instant_run", 0).getString("version", null));

        DexPatchManager dexPatch = DexPatchManager.getInstance();
        assertSame(app, dexPatch.getContext());
        assertFalse(dexPatch.isDebuggable());
        assertTrue(dexPatch.isSupported());

        // The outer environment is marked ready: a kill request is no longer deferred.
        new ContextImpl().triggerKillProcess();
        assertTrue(app.getSharedPreferences("KillProcess", Context.MODE_PRIVATE)
                .getBoolean("needRestart", false));

        // Output only; nothing is asserted on it.
        System.out.println("Started " + app.getClass().getName() + " (" + app.getPackageName()
                + " " + LoggerFactory.getLogContext().getProductVersion() + ")"
                + "\n  instant run patches: " + instantRun.getOptDir().getParent()
                + "\n  dex patch workspace: " + dexPatch.getPatchWorkDir()
                + ", supported: " + dexPatch.isSupported()
                + "\n  hotpatch version: " + LoggerFactory.getLogContext().getHotpatchVersion()
                + "\n  main process: " + LoggerFactory.getProcessInfo().isMainProcess());
    }
}
