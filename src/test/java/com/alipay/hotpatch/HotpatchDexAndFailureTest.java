/*
 * Exercises the dexpatch path and the failure path. On the dexpatch path, preparation waits on
 * another thread and the version is confirmed afterwards. On the failure path, a bad patch undoes
 * the one applied before it. The last test shows that a rollback with no version in force returns
 * false and changes nothing.
 */
package com.alipay.hotpatch;

import static com.alipay.hotpatch.HotpatchFixture.apatch;
import static com.alipay.hotpatch.HotpatchFixture.inForce;
import static com.alipay.hotpatch.HotpatchFixture.kill;
import static com.alipay.hotpatch.HotpatchFixture.logged;
import static com.alipay.hotpatch.HotpatchFixture.patch;
import static com.alipay.hotpatch.HotpatchFixture.record;
import static com.alipay.hotpatch.HotpatchFixture.release;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alipay.android.phone.mobilecommon.dynamicrelease.processor.hotpatch.HotpatchProcessor;
import com.alipay.dexpatch.patch.PatchWorker;
import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.testutil.TestPatches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** Applying a dex patch and its failures; rolling back with nothing in force. */
@RunWith(RobolectricTestRunner.class)
public class HotpatchDexAndFailureTest {

    @Test
    public void appliesDexPatchAndConfirmsItOncePrepared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestPatches.trustTestKey(app);
        // the release service holds the preparation until it lets it go
        DPFileUtil.getDynamicReleaseSGPreferences(app).edit().putBoolean("delayPrepare_add", true)
                .putLong("delayMaxTime_add", 60000).commit();
        String dp = patch(app, "dp.jar", "dp", "dexpatch", "", true);
        assertTrue(new HotpatchProcessor(app).processDynamicRelease(null, release("v1", "01", dp)));
        // Exactly one file lands in the patch dir for the one dex patch.
        assertEquals(1, DPFileUtil.getPatchFileDir(app).list().length);
        assertEquals("v1", record(app).getString("dexpatch", null));
        // Dex patches use their own record key, not the andfix one.
        assertFalse(record(app).contains("andfix"));
        // the dex path restarts on its own terms: neither flag is touched yet
        assertFalse(kill(app).contains("needRestart"));
        assertTrue(kill(app).getBoolean("killPaused", false));

        // prepared: the monitor confirms the version and the app is asked to restart
        PatchWorker.releaseWaitingPatchPreparations();
        // Preparation finishes on another thread, so the test polls the restart flag for up to 200
        // × 50 ms, ten seconds.
        for (int i = 0; i < 200 && !kill(app).getBoolean("needRestart", false); i++) {
            Thread.sleep(50);
        }
        assertTrue(kill(app).getBoolean("needRestart", false));
        assertEquals("v1", LoggerFactory.getLogContext().getHotpatchVersion());
        assertEquals("v1", inForce(app));
        // Once confirmed, the dexpatch record is removed.
        assertFalse(record(app).contains("dexpatch"));
    }

    @Test
    public void unsignedOrMissingPatchFailsAndRollsBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestPatches.trustTestKey(app);
        HotpatchProcessor processor = new HotpatchProcessor(app);
        // Three ways to fail: an unsigned andfix jar, an unsigned dexpatch jar and a path that
        // does not exist.
        String[] paths = {
                patch(app, "uaf.jar", "af", "andfix", "", false),
                patch(app, "udp.jar", "dp", "dexpatch", "", false),
                new File(app.getCacheDir(), "missing.jar").getPath()};
        for (String path : paths) {
            // Each round first applies a good signed andfix patch, so the failure has something to
            // roll back.
            assertTrue(processor.processDynamicRelease(null,
                    release("v1", "01", patch(app, "ok.jar", "af", "andfix", "", true))));
            // Logs and kill flags are cleared so the checks see only the failing apply.
            ShadowLog.clear();
            kill(app).edit().clear().commit();

            assertFalse(path, processor.processDynamicRelease(null, release("v2", "01", path)));
            // apatch(app, "") is the apatch dir itself: a failure removes the whole dir, ok.jar
            // included.
            assertFalse(path, apatch(app, "").exists());
            assertFalse(path, record(app).contains("andfix"));
            assertEquals(0, DPFileUtil.getPatchFileDir(app).list().length);
            assertTrue(path, logged("Start|Download|Verify|Fail"));
            // A failed apply still asks for a restart.
            assertTrue(path, kill(app).getBoolean("needRestart", false));
        }
    }

    @Test
    public void rollbackWithNothingInForceTouchesNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HotpatchProcessor processor = new HotpatchProcessor(app);
        File stored = apatch(app, "ok.jar");
        stored.getParentFile().mkdirs();
        assertTrue(stored.createNewFile());
        record(app).edit().putString("andfix", "v1").commit();
        // Both an unset version and 0 in the log mean no patch is in force.
        for (String current : new String[]{null, "0"}) {
            LoggerFactory.getLogContext().setHotpatchVersion(current);
            // Rolling back v1 then returns false and leaves the stored file, the record and the
            // kill flags as they were.
            assertFalse(processor.processDynamicRelease(release("v1", "01", null), null));
            assertTrue(apatch(app, "ok.jar").exists());
            assertEquals("v1", record(app).getString("andfix", null));
            assertFalse(kill(app).contains("needRestart"));
        }
    }
}
