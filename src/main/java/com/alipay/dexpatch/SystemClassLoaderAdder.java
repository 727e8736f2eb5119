/*
 * Puts dex files in front of a PathClassLoader's own dex elements by reflection, so their classes
 * are found before the app's. installDexes may first register each file with DPDexImage. Then,
 * holding the loader's lock, it reads the loader's pathList and its dexElements and builds new
 * elements with the factory makeDexElements picks for the API level. It writes back the new
 * elements followed by the old ones. IOExceptions from opening files either fail the call (strict)
 * or are appended to dexElementsSuppressedExceptions. findField reaches private fields declared in
 * any superclass.
 */
package com.alipay.dexpatch;

import android.app.Application;
import android.os.Build;

import com.alipay.dexpatch.exception.DPException;
import com.alipay.dexpatch.util.DPDexImage;
import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.dexpatch.util.DPLogger;
import com.alipay.dexpatch.util.DPReflectUtil;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts dex files in front of a PathClassLoader's own dex elements, so their classes are found
 * before the app's. Uses the DexPathList factory method of the running API level.
 */
public class SystemClassLoaderAdder {

    private static final String TAG = "DexP.ClassLoaderAdder";

    /**
     * Walks from clazz up through each superclass, because a field such as pathList may be
     * declared in a parent class; it throws only when no class up to Object declares the name.
     */
    private static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object[] makeDexElements(Object dexPathList, ArrayList<File> files, File optDir,
                                            ArrayList<IOException> suppressed, ClassLoader loader) throws Exception {
        Class<?> clazz = dexPathList.getClass();
        int sdk = Build.VERSION.SDK_INT;
        // Each branch matches the static factory signature of that API level: 29 and up takes an
        // extra boolean, passed as false; 24 to 28 takes the loader; 23 uses makePathElements;
        // below that the ArrayList form is used. The invoke calls pass a null receiver, which only
        // works because these methods are static.
        if (sdk >= 29) {
            Method m = DPReflectUtil.findMethod(clazz, "makeDexElements",
                    new Class[]{List.class, File.class, List.class, ClassLoader.class, boolean.class});
            return (Object[]) m.invoke(null, files, optDir, suppressed, loader, false);
        } else if (sdk >= 24) {
            Method m = DPReflectUtil.findMethod(clazz, "makeDexElements",
                    new Class[]{List.class, File.class, List.class, ClassLoader.class});
            return (Object[]) m.invoke(null, files, optDir, suppressed, loader);
        } else if (sdk == 23) {
            Method m = DPReflectUtil.findMethod(clazz, "makePathElements",
                    new Class[]{List.class, File.class, List.class});
            return (Object[]) m.invoke(null, files, optDir, suppressed);
        } else {
            Method m = DPReflectUtil.findMethod(clazz, "makeDexElements",
                    new Class[]{ArrayList.class, File.class, ArrayList.class});
            return (Object[]) m.invoke(null, files, optDir, suppressed);
        }
    }

    /**
     * @param application    registers the files with DPDexImage first when enableDexImage is
     *                       set; may be null otherwise
     * @param enableDexImage the files were optimized with a dex image
     * @param strict         an IOException opening any file fails the install and leaves the
     *                       loader untouched; otherwise, as the platform does, the exceptions are
     *                       kept in the loader's suppressed list and the rest installed
     */
    public static void installDexes(Application application, PathClassLoader loader, File dexOptDir,
                                    List<File> files, boolean enableDexImage, boolean strict) throws Exception {
        if (files == null || files.isEmpty()) {
            return;
        }
        if (enableDexImage && application != null) {
            for (File file : files) {
                boolean registered = DPDexImage.registerDexImageForDexPatch(application,
                        file.getName(), DPFileUtil.getMD5(file), null);
                DPLogger.i(TAG, "installDexes: dex image registered=" + registered + ", " + file);
            }
        }
        // Two installs on the same loader could otherwise both read the same old array, and the
        // later set would drop the other call's elements.
        synchronized (loader) {
            Object dexPathList = findField(loader.getClass(), "pathList").get(loader);
            Field elementsField = findField(dexPathList.getClass(), "dexElements");
            Object[] oldElements = (Object[]) elementsField.get(dexPathList);

            ArrayList<IOException> suppressed = new ArrayList<IOException>();
            Object[] newElements = makeDexElements(dexPathList, new ArrayList<File>(files), dexOptDir,
                    suppressed, loader);
            // Runs before dexElements is set, so a strict failure leaves the loader as it was;
            // only the first IOException becomes the cause.
            if (strict && !suppressed.isEmpty()) {
                throw new DPException("installDexes: failed to open dex files", suppressed.get(0));
            }

            // The array takes the old array's runtime component type, because setting the field
            // with a plain Object[] would fail. For example, 2 new and 5 old elements give a
            // length of 7: the new ones at indices 0 to 1 and the old ones at 2 to 6, so patch
            // classes win lookup.
            Object[] combined = (Object[]) Array.newInstance(oldElements.getClass().getComponentType(),
                    newElements.length + oldElements.length);
            System.arraycopy(newElements, 0, combined, 0, newElements.length);
            System.arraycopy(oldElements, 0, combined, newElements.length, oldElements.length);
            elementsField.set(dexPathList, combined);

            // A null existing array counts as empty. For example, 1 old and 2 new exceptions give
            // an array of 3, with the old one first.
            if (!suppressed.isEmpty()) {
                Field suppressedField = findField(dexPathList.getClass(), "dexElementsSuppressedExceptions");
                IOException[] old = (IOException[]) suppressedField.get(dexPathList);
                int oldCount = old == null ? 0 : old.length;
                IOException[] all = new IOException[oldCount + suppressed.size()];
                if (old != null) {
                    System.arraycopy(old, 0, all, 0, oldCount);
                }
                for (int i = 0; i < suppressed.size(); i++) {
                    all[oldCount + i] = suppressed.get(i);
                }
                suppressedField.set(dexPathList, all);
            }
            DPLogger.i(TAG, "installDexes: added " + newElements.length + " elements before "
                    + oldElements.length);
        }
    }
}
