/*
 * Drives one HotpatchProcessor through a sequence of releases in a single test: a stored instant
 * run patch, an andfix patch that replaces it, an instant run patch loaded at once, and its
 * rollback. Each step reads the state the step before left in the DynamicRelease record, the
 * KillProcess preferences, the LogContext and the instant_run and apatch dirs. The steps therefore
 * cannot be reordered or split.
 */
package com.alipay.hotpatch;

import static com.alipay.hotpatch.HotpatchFixture.apatch;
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

import com.alipay.android.phone.mobilecommon.dynamicrelease.aidl.DynamicReleaseEntity;
import com.alipay.android.phone.mobilecommon.dynamicrelease.processor.hotpatch.HotpatchProcessor;
import com.alipay.instantrun.Greeter;
import com.alipay.mobile.common.logging.api.LogContext;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.testutil.TestPatches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/**
 * Applying and rolling back andfix and instant run patches, from the app the start created. One
 * test method: the instant run manager keeps the first context of the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class HotpatchApplyTest {

    @Test
    public void appliesAndfixAndInstantRunPatches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestPatches.trustTestKey(app);
        // processDynamicRelease takes the releases in force and then the new ones: null as the
        // first applies, null as the second rolls back.
        HotpatchProcessor processor = new HotpatchProcessor(app);
        SharedPreferences record = record(app);
        LogContext log = LoggerFactory.getLogContext();

        // instant run, stored for the restart: needs it, so reclaim stays paused
        String ir = patch(app, "ir.jar", "ir1", "instantrun", "", true);
        assertTrue(processor.processDynamicRelease(null, release("v1", "01", ir)));
        assertTrue(new File(app.getFilesDir(), "instant_run/ir.jar").exists());
        // The monitor record keeps an instant run version under the andfix key as well.
        assertEquals("v1", record.getString("andfix", null));
        assertTrue(kill(app).getBoolean("needRestart", false));
        assertTrue(kill(app).getBoolean("killPaused", false));

        // andfix: replaces it, stored for the next start's native load, recorded for the monitor
        kill(app).edit().clear().commit();
        // The kill flags were just cleared, so the ones checked after this apply come from it
        // alone.
        List<DynamicReleaseEntity> af = release("v2", "01", patch(app, "af.jar", "af", "andfix", "", true));
        assertTrue(processor.processDynamicRelease(null, af));
        assertTrue(apatch(app, "af.jar").exists());
        assertFalse(new File(app.getFilesDir(), "instant_run/ir.jar").exists());
        assertEquals("v2", record.getString("andfix", null));
        assertEquals("01", record.getString("issueDesc", null));
        // The fixture writes From-File as bundle,af.jar, and it is recorded with the comma turned
        // into a bar.
        assertEquals("bundle|af.jar", record.getString("fromFile", null));
        assertEquals("10.1.0", record.getString("clientVersion", null));
        assertTrue(kill(app).getBoolean("needRestart", false));
        assertFalse(kill(app).getBoolean("killPaused", true));
        assertFalse(new File(app.getFilesDir(), HotpatchProcessor.HOTPACH_CACHE).exists());
        // The log version stays unset until the monitor confirms the patch on a later start, and a
        // stored patch gets quick rollback 0.
        assertNull(log.getHotpatchVersion());
        assertEquals(0, af.get(0).getQuickRollback());

        // instant run that loads on add: in force at once, no monitor record, quick rollback 1
        List<DynamicReleaseEntity> now = release("v3", "11",
                patch(app, "now.jar", "ir1", "instantrun", "LoadOnAdd-true", true));
        assertTrue(processor.processDynamicRelease(null, now));
        // Greeter is switched in this process without a restart.
        assertEquals("patched", Greeter.greet());
        assertEquals("v3", log.getHotpatchVersion());
        assertEquals("11", log.getHotpatchDesc());
        assertEquals("bundle|now.jar", log.getHotpatchBundleVersion());
        assertEquals(1, now.get(0).getQuickRollback());
        assertTrue(new File(app.getFilesDir(), "instant_run/now.jar").exists());
        // The andfix entry that the stored patch had left in the record is gone as well.
        assertFalse(record.contains("andfix"));
        assertTrue(logged("Start|Download|Verify|Success"));

        // rollback: with quick rollback 1 it is at once
        assertTrue(processor.processDynamicRelease(now, null));
        assertEquals("original", Greeter.greet());
        // Rollback resets the log to its no-patch values: version and description 0, bundle
        // version a dash.
        assertEquals("0", log.getHotpatchVersion());
        assertEquals("0", log.getHotpatchDesc());
        assertEquals("-", log.getHotpatchBundleVersion());
        assertFalse(new File(app.getFilesDir(), "instant_run/now.jar").exists());
        assertFalse(record.contains("andfix"));
        assertFalse(kill(app).getBoolean("killPaused", true));
        assertTrue(logged("Start|Success"));
    }
}
