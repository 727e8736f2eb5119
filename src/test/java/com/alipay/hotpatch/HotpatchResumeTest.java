/*
 * storeHotpatchState writes a release into the HOTPACH_CACHE file, and restoreHotpatchState, run
 * on a later start, applies it. The first test replays a stored andfix patch. The second shows
 * three cases where the replay does nothing: a cache from another client version, a version
 * already in force and a patch file already stored.
 */
package com.alipay.hotpatch;

import static com.alipay.hotpatch.HotpatchFixture.apatch;
import static com.alipay.hotpatch.HotpatchFixture.inForce;
import static com.alipay.hotpatch.HotpatchFixture.patch;
import static com.alipay.hotpatch.HotpatchFixture.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alipay.android.phone.mobilecommon.dynamicrelease.processor.hotpatch.HotpatchProcessor;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.quinox.utils.bytedata.ByteOrderDataUtil;
import com.alipay.testutil.TestPatches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** An apply interrupted after storeHotpatchState is replayed on the next start. */
@RunWith(RobolectricTestRunner.class)
public class HotpatchResumeTest {

    @Test
    public void nextStartAppliesAndReportsStoredPatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestPatches.trustTestKey(app);
        String af = patch(app, "af.jar", "af", "andfix", "", true);
        HotpatchProcessor.storeHotpatchState(app, "v5", af, null);

        HotpatchProcessor.restoreHotpatchState(app);
        assertTrue(apatch(app, "af.jar").exists());
        assertEquals("v5", inForce(app));
        assertEquals("v5", record(app).getString("andfix", null));
        // the null issue description came back as null
        assertFalse(record(app).contains("issueDesc"));
        // A completed replay deletes the cache file.
        assertFalse(new File(app.getFilesDir(), HotpatchProcessor.HOTPACH_CACHE).exists());
    }

    @Test
    public void otherClientSameVersionOrStoredPatchDoNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestPatches.trustTestKey(app);
        String af = patch(app, "af.jar", "af", "andfix", "", true);
        File cache = new File(app.getFilesDir(), HotpatchProcessor.HOTPACH_CACHE);

        // Writes the four cache strings by hand in the order version, path, issue description,
        // client version, naming client 10.0.0.
        try (OutputStream out = new FileOutputStream(cache)) {
            for (String s : new String[]{"v5", af, "01", "10.0.0"}) {
                ByteOrderDataUtil.writeString(out, s);
            }
        }
        HotpatchProcessor.restoreHotpatchState(app);
        assertFalse(apatch(app, "af.jar").exists());

        // With v5 already in force, storing v5 again is not applied.
        LoggerFactory.getLogContext().setHotpatchVersion("v5");
        HotpatchProcessor.storeHotpatchState(app, "v5", af, "01");
        HotpatchProcessor.restoreHotpatchState(app);
        assertFalse(apatch(app, "af.jar").exists());

        // An empty af.jar is planted under apatch while v4 is in force.
        LoggerFactory.getLogContext().setHotpatchVersion("v4");
        apatch(app, "").mkdirs();
        assertTrue(apatch(app, "af.jar").createNewFile());
        HotpatchProcessor.storeHotpatchState(app, "v5", af, "01");
        HotpatchProcessor.restoreHotpatchState(app);

        // The replay stops here: the cache is kept, nothing is recorded or put in force, and the
        // planted file stays empty.
        assertTrue(cache.exists());
        assertNull(inForce(app));
        assertFalse(record(app).contains("andfix"));
        assertEquals(0, apatch(app, "af.jar").length());
    }
}
