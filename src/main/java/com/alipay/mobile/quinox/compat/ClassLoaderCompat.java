/*
 * Applies a class-loading workaround only on three device models, detected by Build.MODEL. On
 * those devices, if plugin-core.jar heads the dex path, patchPathClassLoader uses reflection on
 * BaseDexClassLoader to move it to the end. isSupportV4Class reports android.support.v4 class
 * names on the same devices.
 */
package com.alipay.mobile.quinox.compat;

import android.os.Build;

import com.alipay.mobile.quinox.log.Log;
import com.alipay.mobile.quinox.utils.ReflectUtil;
import com.alipay.mobile.quinox.utils.TraceLogger;

import dalvik.system.BaseDexClassLoader;

import java.io.File;

public final class ClassLoaderCompat {
    /**
     * Computed once when the class loads; on any other model both methods return immediately.
     */
    private static boolean needsDexFix = "8681-M02".equals(Build.MODEL) || "8692-A00".equals(Build.MODEL) || "8681-A01".equals(Build.MODEL);

    public static void patchPathClassLoader(ClassLoader classLoader) {
        if (!needsDexFix) {
            return;
        }
        try {
            Object dexPathList = ReflectUtil.getFieldValue(BaseDexClassLoader.class, classLoader, "pathList");
            Object[] dexElements = (Object[]) ReflectUtil.getFieldValue(dexPathList.getClass(), dexPathList, "dexElements");
            int count = dexElements.length;
            // With a single element there is nothing to reorder; for example, [plugin-core.jar, a,
            // b] becomes [a, b, plugin-core.jar].
            if (count > 1) {
                Object dexElement = dexElements[0];
                // Android 8.0 and later keep the element's jar in "path"; the listed models' releases in "file"
                File file = (File) ReflectUtil.getFieldValue(dexElement.getClass(), dexElement, Build.VERSION.SDK_INT >= 26 ? "path" : "file");
                // move plugin-core.jar from the front of the dex path to its end
                if ("plugin-core.jar".equals(file.getName())) {
                    for (int i = 1; i < count; i++) {
                        dexElements[i - 1] = dexElements[i];
                    }
                    dexElements[count - 1] = dexElement;
                }
                Log.e("Qiku", "PathClassLoader: " + classLoader);
            }
        } catch (Throwable throwable) {
            TraceLogger.e("Qiku", throwable);
        }
    }

    public static boolean isSupportV4Class(String className) {
        if (!needsDexFix) {
            return false;
        }
        return className.startsWith("android.support.v4.");
    }
}
