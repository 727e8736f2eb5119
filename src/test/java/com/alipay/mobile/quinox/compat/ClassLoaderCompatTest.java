package com.alipay.mobile.quinox.compat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ClassLoaderCompat decides once, when the start loads it, whether this model needs the fix; the
 * application is created lazily so the model is set before the start runs.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ClassLoaderCompatTest {

    @Test
    public void listedModelMovesPluginCoreLast() throws Exception {
        ShadowBuild.setModel("8681-M02");
        Application app = RuntimeEnvironment.getApplication();
        PathClassLoader loader = loader(app, "plugin-core.jar", "other.jar");

        ClassLoaderCompat.patchPathClassLoader(loader);

        assertTrue(loader.toString(), loader.toString().indexOf("other.jar") < loader.toString().indexOf("plugin-core.jar"));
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
            path.append(path.length() == 0 ? "" : File.pathSeparator).append(jar.getPath());
        }
        return new PathClassLoader(path.toString(), null);
    }
}
