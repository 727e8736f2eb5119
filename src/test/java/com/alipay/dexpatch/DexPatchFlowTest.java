/*
 * Robolectric tests of the dex patch flow from end to end, run on the app and DexPatchManager that
 * the start set up. A signed patch is added, prepared into its module workspace, reported, loaded
 * into a class loader, read back on a later start and removed. DeviceContextImpl makes the app's
 * class loader replaceable and BundleLoader stands for a bundle framework's loader. elements and
 * mergedOdex let the tests look at loader order and at files on disk.
 */
package com.alipay.dexpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.alipay.dexpatch.compat.ContextImpl;
import com.alipay.dexpatch.patch.ModuleInfo;
import com.alipay.dexpatch.patch.PatchInfo;
import com.alipay.dexpatch.patch.PatchWorker;
import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.testutil.TestPatches;

import dalvik.system.PathClassLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Prepare and load dex patches from the app the start created. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DexPatchFlowTest.DeviceContextImpl.class)
public class DexPatchFlowTest {

    /** The device's ContextImpl.getClassLoader returns mClassLoader when set; Robolectric's ignores it. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class DeviceContextImpl extends ShadowContextImpl {
        /**
         * The framework object behind this shadow, whose private mClassLoader the override reads.
         */
        @RealObject Context real;

        @Implementation
        @Override
        protected ClassLoader getClassLoader() {
            // A loader set through the field wins; while the field is null the app keeps
            // Robolectric's default loader.
            ClassLoader cl = ReflectionHelpers.getField(real, "mClassLoader");
            return cl != null ? cl : super.getClassLoader();
        }
    }

    /** A bundle framework's loader: customPatch marks it after installing. */
    public static class BundleLoader extends PathClassLoader {
        /**
         * Only markDPDexPatch sets this, so perFileBundlePatchGoesThroughCustomPatch reads it as
         * proof that the patch load went through that hook.
         */
        boolean marked;

        BundleLoader(String path, ClassLoader parent) {
            super(path, parent);
        }

        void markDPDexPatch() {
            marked = true;
        }
    }

    /**
     * Returns the dexElements array kept in a BaseDexClassLoader's private pathList; its order is
     * the order in which classes are looked up.
     */
    private static Object[] elements(ClassLoader cl) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(cl, "pathList"), "dexElements");
    }

    /**
     * The optimized file DPFileUtil derives for the host module's merged jar; its presence is how
     * the tests tell that preparation ran.
     */
    private static File mergedOdex(PatchInfo p) {
        File jar = new File(p.getModuleWorkspacePath("host"), "dex/dexpatch_merged.jar");
        return new File(DPFileUtil.getOptimizedPathFor(jar, null));
    }

    @Test
    public void hostPatchIsPreparedReportedAndLoadedIntoTheAppLoader() throws Exception {
        Application app = Dp.app();
        SharedPreferences dr = app.getSharedPreferences("DynamicRelease", 0);
        // A pending dexpatch record v9 for this client version; the checks below expect
        // preparation to consume it and report v9.
        dr.edit().putString("dexpatch", "v9").putString("clientVersion", Dp.VERSION).commit();

        DexPatchManager m = DexPatchManager.getInstance();
        assertTrue(m.addPatch(Dp.host("p1.jar").getPath(), true));
        PatchInfo p = Dp.heldInfo();
        assertTrue(PatchWorker.checkModulePrepared(p, "host"));
        assertTrue(mergedOdex(p).isFile());
        // onPatchPrepared: the monitor took the record and a restart is requested
        assertFalse(dr.contains("dexpatch"));
        assertEquals("v9", LoggerFactory.getLogContext().getHotpatchVersion());
        assertTrue(app.getSharedPreferences("KillProcess", 0).getBoolean("needRestart", false));

        // the device's app loader is a PathClassLoader; the start's load puts the patch first
        PathClassLoader pcl = new PathClassLoader(app.getApplicationInfo().sourceDir, app.getClassLoader());
        // The base context's mClassLoader now holds pcl, so app.getClassLoader returns it through
        // DeviceContextImpl.
        ReflectionHelpers.setField(((ContextWrapper) app).getBaseContext(), "mClassLoader", pcl);
        assertTrue(m.loadPatch("host", app.getClassLoader()));
        Object[] elements = elements(pcl);
        // Two entries, with the patch's merged jar ahead of the app's own source dir, so patched
        // classes are found first.
        assertEquals(2, elements.length);
        assertTrue(elements[0].toString().contains("dexpatch_merged.jar"));

        // a damaged optimized file makes the module unprepared again
        new FileOutputStream(mergedOdex(p)).close();
        // A zero-byte optimized file is enough for the check to fail.
        assertFalse(PatchWorker.checkModulePrepared(Dp.heldInfo(), "host"));
    }

    @Test
    public void nextStartReadsThePatchBackAndPreparesWhatIsMissing() throws Exception {
        Application app = Dp.app();
        DexPatchManager m = DexPatchManager.getInstance();
        assertTrue(m.addPatch(Dp.host("p1.jar").getPath(), true));
        File odex = mergedOdex(Dp.heldInfo());
        // The patch stays held but its host module is no longer prepared, the state a later start
        // has to repair.
        assertTrue(odex.delete());

        // A later start: init runs again, and the pending v10 record is written only after it.
        m.init(app, new ContextImpl(), Dp.VERSION, false);
        SharedPreferences dr = app.getSharedPreferences("DynamicRelease", 0);
        dr.edit().putString("dexpatch", "v10").putString("clientVersion", Dp.VERSION).commit();
        // Marked in the same order the start uses; drain then waits for the patch executor to
        // finish the queued work.
        ContextImpl.setOuterFrameworkInited();
        Dp.drain();
        assertTrue(odex.isFile());
        assertFalse(dr.contains("dexpatch"));
        assertTrue(PatchWorker.checkModulePrepared(Dp.heldInfo(), "host"));
    }

    @Test
    public void perFileBundlePatchGoesThroughCustomPatch() throws Exception {
        Application app = Dp.app();
        // A bundle jar in the app's plugins dir for the patch to target.
        File bundle = TestPatches.jar(new File(app.getDir("plugins", 0), "bundleA.jar"));
        // MergeMode-false under bundleA-Configs is what the checks below see as a plain
        // classes.dex in the workspace instead of a merged jar.
        File src = Dp.patch("p2.jar", "bundleA", "bundleA-Configs", "MergeMode-false");
        assertTrue(DexPatchManager.getInstance().addPatch(src.getPath(), true));
        PatchInfo p = Dp.heldInfo();
        assertTrue(PatchWorker.checkModulePrepared(p, "bundleA"));
        assertTrue(new File(p.getModuleWorkspacePath("bundleA"), "dex/classes.dex").isFile());

        BundleLoader cl = new BundleLoader(bundle.getPath(), app.getClassLoader());
        assertTrue(PatchWorker.loadModulePatch(p, "bundleA", cl));
        assertTrue(cl.marked);
        // A dex element's text ends with its quoted path; classes.dex at index 0 means the patch
        // comes before the bundle's own dex.
        assertTrue(elements(cl)[0].toString().endsWith("classes.dex\""));
    }

    @Test
    public void delayedPreparationWaitsUntilReleased() throws Exception {
        Application app = Dp.app();
        // Holds back preparation of added patches for up to 60000 ms, one minute.
        DPFileUtil.getDynamicReleaseSGPreferences(app).edit().putBoolean("delayPrepare_add", true)
                .putLong("delayMaxTime_add", 60000).commit();
        assertTrue(DexPatchManager.getInstance().addPatch(Dp.host("p3.jar").getPath(), false));
        // Time enough for a preparation that was not held back to have finished, so the false
        // below shows the hold.
        Thread.sleep(300);
        assertFalse(PatchWorker.checkModulePrepared(Dp.heldInfo(), "host"));
        PatchWorker.releaseWaitingPatchPreparations();
        Dp.drain();
        assertTrue(PatchWorker.checkModulePrepared(Dp.heldInfo(), "host"));
    }

    @Test
    public void patchEliminatedWhilePreparingIsDeletedWhenItsPreparationStops() throws Exception {
        Application app = Dp.app();
        DPFileUtil.getDynamicReleaseSGPreferences(app).edit().putBoolean("delayPrepare_add", true)
                .putLong("delayMaxTime_add", 60000).commit();
        DexPatchManager m = DexPatchManager.getInstance();
        File src = Dp.host("p4.jar");
        assertTrue(m.addPatch(src.getPath(), false));
        File held = Dp.held()[0];
        // Removes all patches while the preparation is still waiting.
        m.cleanPatches(false, true);
        // The file outlives the clean while its preparation is waiting.
        assertTrue(held.exists());
        PatchWorker.releaseWaitingPatchPreparations();
        Dp.drain();
        assertFalse(held.exists());
        // Its fingerprint entry, the file name plus _md5, goes with it.
        assertFalse(DPFileUtil.getDPSharedPreferences(app).contains(held.getName() + "_md5"));

        // added again it lands on the same path, and the next start keeps it
        DPFileUtil.getDynamicReleaseSGPreferences(app).edit().clear().commit();
        assertTrue(m.addPatch(src.getPath(), true));
        m.init(app, new ContextImpl(), Dp.VERSION, false);
        // ensureInit after init does the start's read-back, which must keep the file.
        m.ensureInit();
        assertTrue(held.exists());
    }

    @Test
    public void moduleInfoReadsAndWritesOfTwoThreadsWaitForEachOther() throws Exception {
        Dp.app();
        assertTrue(DexPatchManager.getInstance().addPatch(Dp.host("p5.jar").getPath(), true));
        String workspace = Dp.heldInfo().getModuleWorkspacePath("host");
        File info = DPFileUtil.getPatchInfoFile(workspace);
        File lock = DPFileUtil.getPatchInfoLockFile(workspace);
        // One valid module info, read once, that the writer thread rewrites over and over.
        ModuleInfo prepared = ModuleInfo.readAndCheckPropertyWithLock(info, lock);
        Future<Boolean> writes = Executors.newSingleThreadExecutor().submit(() -> {
            boolean written = true;
            for (int i = 0; i < 300; i++) {
                // &= keeps the result true only if all 300 rewrites report success.
                written &= ModuleInfo.rewriteModuleInfoFileWithLock(info, prepared, lock);
            }
            return written;
        });
        for (int i = 0; i < 300; i++) {
            // Each read on this thread runs while writes may be in flight, and must still get a
            // whole module info.
            assertNotNull(ModuleInfo.readAndCheckPropertyWithLock(info, lock));
        }
        // get also rethrows any exception the writer thread hit.
        assertTrue(writes.get());
    }
}
