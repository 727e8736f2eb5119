/*
 * Checks that on a listed device model the start reorders the app's PathClassLoader: the merged
 * patch dex first, the app's dex next and plugin-core last. Support-v4 classes are then
 * recognized. The test sets the model, signs and adds a host-dex patch, and swaps its own loader
 * into the base context. Only then does it run onCreate, so the start works on that loader.
 */
package com.alipay.mobile.quinox.compat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;

import com.alipay.dexpatch.DexPatchFlowTest;
import com.alipay.dexpatch.DexPatchManager;
import com.alipay.testutil.TestPatches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ClassLoaderCompat decides once, when the start loads it, whether this model needs the fix; the
 * application is created lazily so the model is set before the start runs. The app's loader is
 * the device's PathClassLoader: plugin-core.jar, then the app's own dex.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = DexPatchFlowTest.DeviceContextImpl.class)
public class ClassLoaderCompatTest {

    @Test
    public void listedModelMovesPluginCoreLastBeforeTheStartLoadsPatches() throws Exception {
        // Must come before getApplication, which under lazy loading creates the application.
        ShadowBuild.setModel("8681-M02");
        Application app = RuntimeEnvironment.getApplication();
        TestPatches.trustTestKey(app);
        File patch = TestPatches.sign(TestPatches.jar(new File(app.getCacheDir(), "p.jar"), "Created-Time",
                TestPatches.created(), "Target-C-Version", "10.1.0", "fix-PatchType", "dexpatch", "fix-HostDex", "true"));
        assertTrue(DexPatchManager.getInstance().addPatch(patch.getPath(), true));
        PathClassLoader loader = loader(app, "plugin-core.jar", "base.apk");
        // Replaced before onCreate, so the start reorders this loader rather than Robolectric's
        // own.
        ReflectionHelpers.setField(((ContextWrapper) app).getBaseContext(), "mClassLoader", loader);

        app.onCreate();

        String order = loader.toString();
        int merged = order.indexOf("dexpatch_merged.jar");
        // indexOf gives -1 for a missing name, so the lower bound also proves the merged jar is
        // present.
        assertTrue(order, 0 <= merged && merged < order.indexOf("base.apk"));
        assertTrue(order, order.indexOf("base.apk") < order.indexOf("plugin-core.jar"));
        assertTrue(ClassLoaderCompat.isSupportV4Class("android.support.v4.content.LocalBroadcastManager"));
        assertFalse(ClassLoaderCompat.isSupportV4Class("android.app.Activity"));
    }

    /** A real PathClassLoader over jars with these names, in this order. */
    static PathClassLoader loader(Application app, String... names) throws Exception {
        StringBuilder path = new StringBuilder();
        for (String name : names) {
            File jar = new File(app.getFilesDir(), name);
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
                out.putNextEntry(new ZipEntry(name + ".txt"));
            }
            // The separator goes only between entries, so two names give "first", separator,
            // "second", with no leading separator.
            path.append(path.length() == 0 ? "" : File.pathSeparator).append(jar.getPath());
        }
        // The loader is used only for the order its path lists.
        return new PathClassLoader(path.toString(), null);
    }
}
