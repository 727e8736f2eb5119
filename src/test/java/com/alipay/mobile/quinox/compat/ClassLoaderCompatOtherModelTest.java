/*
 * Checks that on the default Robolectric device model ClassLoaderCompat leaves a PathClassLoader's
 * path order unchanged and treats no support-v4 class as special. It is a class of its own so this
 * model's decision stays apart from ClassLoaderCompatTest.
 */
package com.alipay.mobile.quinox.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dalvik.system.PathClassLoader;

@RunWith(RobolectricTestRunner.class)
public class ClassLoaderCompatOtherModelTest {

    @Test
    public void otherModelLeavesLoaderAlone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PathClassLoader loader = ClassLoaderCompatTest.loader(app, "plugin-core.jar", "other.jar");
        // toString lists the dex path, so equal strings mean an unchanged order.
        String before = loader.toString();

        ClassLoaderCompat.patchPathClassLoader(loader);

        assertEquals(before, loader.toString());
        assertFalse(ClassLoaderCompat.isSupportV4Class("android.support.v4.content.LocalBroadcastManager"));
    }
}
