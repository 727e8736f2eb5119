/*
 * Calls the static monitor methods of HotpatchProcessor as a start after an apply would, with a
 * null Throwable for a healthy start and an exception for a crash. The state they act on either
 * comes from a real apply or is planted by putRecord: a stored ok.jar under apatch plus a
 * DynamicRelease record for version v1. The checks read the LogContext, the DynamicReleaseResult
 * preferences and the record to see what was confirmed, rolled back or dropped.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.alipay.android.phone.mobilecommon.dynamicrelease.DynamicReleaseContext;
import com.alipay.android.phone.mobilecommon.dynamicrelease.aidl.DynamicReleaseProcessResult;
import com.alipay.android.phone.mobilecommon.dynamicrelease.processor.hotpatch.HotpatchProcessor;
import com.alipay.mobile.common.logging.api.LogContext;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.testutil.TestPatches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** The stability monitor confirms what an apply (or a deferred rollback) left. */
@RunWith(RobolectricTestRunner.class)
public class HotpatchMonitorTest {

    /**
     * Picks the monitor that matches the record key, so the loop below can run the same checks for
     * andfix and dexpatch.
     */
    private static void monitor(Application app, String key, Throwable e) {
        if ("andfix".equals(key)) {
            HotpatchProcessor.monitorAndfixSuccess(app, e);
        } else {
            HotpatchProcessor.monitorDexPatchSuccess(app, e);
        }
    }

    /**
     * Plants what an apply leaves behind without running one: an empty ok.jar and a record for v1
     * with the given client version.
     */
    private static void putRecord(Application app, String key, String clientVersion) throws Exception {
        apatch(app, "").mkdirs();
        apatch(app, "ok.jar").createNewFile();
        record(app).edit().putString(key, "v1").putString("issueDesc", "01")
                .putString("fromFile", "b").putString("clientVersion", clientVersion).commit();
    }

    @Test
    public void monitorConfirmsAppliedAndfixPatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestPatches.trustTestKey(app);
        assertTrue(new HotpatchProcessor(app).processDynamicRelease(null,
                release("v1", "01", patch(app, "af.jar", "af", "andfix", "", true))));

        // A null Throwable reports a start without a crash.
        HotpatchProcessor.monitorAndfixSuccess(app, null);
        LogContext log = LoggerFactory.getLogContext();
        assertEquals("v1", log.getHotpatchVersion());
        assertEquals("01", log.getHotpatchDesc());
        assertEquals("bundle|af.jar", log.getHotpatchBundleVersion());
        assertEquals("v1", inForce(app));
        // The confirmed patch is saved as in force with quick rollback 1.
        assertEquals(1, app.getSharedPreferences("DynamicReleaseResult", 0).getInt("HOTPATCH_quickRollback", 0));
        assertTrue(apatch(app, "af.jar").exists());
        // Confirmation empties the record entirely.
        assertTrue(record(app).getAll().isEmpty());
    }

    @Test
    public void failureRollsBackAndOtherClientVersionIsDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String key : new String[]{"andfix", "dexpatch"}) {
            ShadowLog.clear();
            putRecord(app, key, "10.1.0");
            // A crash makes the monitor delete the apatch dir and log the failure.
            monitor(app, key, new IllegalStateException("crashed"));
            assertFalse(key, apatch(app, "").exists());
            assertTrue(key, logged("Start|Download|Verify|Fail"));

            // The apply earlier in this class records client 10.1.0, so a record made for 9.0.0 is
            // dropped: the file stays, the key goes and nothing is put in force.
            putRecord(app, key, "9.0.0");
            monitor(app, key, null);
            assertTrue(key, apatch(app, "ok.jar").exists());
            assertFalse(key, record(app).contains(key));
            assertNull(key, LoggerFactory.getLogContext().getHotpatchVersion());
            assertNull(key, inForce(app));
        }
        // each monitor acts on its own record only
        putRecord(app, "andfix", "10.1.0");
        HotpatchProcessor.monitorDexPatchSuccess(app, null);
        assertEquals("v1", record(app).getString("andfix", null));
    }

    @Test
    public void deferredRollbackIsConfirmedByMonitor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LogContext log = LoggerFactory.getLogContext();
        log.setHotpatchVersion("v1");
        log.setHotpatchDesc("01");
        // Marks v1 as successfully applied through the release context, so the rollback below has
        // a version in force.
        DynamicReleaseContext.getInstance(app).handleResult("HOTPATCH", null,
                release("v1", "01", null), DynamicReleaseProcessResult.SUCCESS);

        // The rollback succeeds but is deferred: the record gets version 0, a restart is requested
        // and the log still shows v1.
        assertTrue(new HotpatchProcessor(app).processDynamicRelease(release("v1", "01", null), null));
        assertEquals("0", record(app).getString("andfix", null));
        assertEquals("10.1.0", record(app).getString("clientVersion", null));
        assertTrue(kill(app).getBoolean("needRestart", false));
        assertEquals("v1", log.getHotpatchVersion());

        // The next start's monitor sees the 0 record and completes the rollback.
        HotpatchProcessor.monitorAndfixSuccess(app, null);
        assertEquals("0", log.getHotpatchVersion());
        assertEquals("0", log.getHotpatchDesc());
        assertEquals("-", log.getHotpatchBundleVersion());
        assertNull(inForce(app));
        assertTrue(logged("Start|Success"));
    }

    @Test
    public void cleanMonitorRecordRemovesEveryRecordKey() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = record(app).edit().putBoolean("hotpatch_isforce", false);
        for (String key : new String[]{"dexpatch", "andfix", "issueDesc", "fromFile", "clientVersion"}) {
            editor.putString(key, "x");
        }
        editor.commit();
        // Every record key goes except hotpatch_isforce, which is left as it was.
        HotpatchProcessor.cleanMonitorXXRecord(app, "test");
        assertEquals(Arrays.asList("hotpatch_isforce"), Arrays.asList(record(app).getAll().keySet().toArray()));
    }
}
