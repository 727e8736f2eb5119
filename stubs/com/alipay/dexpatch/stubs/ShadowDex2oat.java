package com.alipay.dexpatch.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDexFile;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Test stand-in for the device's dex2oat. On a device, DexFile.loadDex(src, out, flags) compiles
 * src and writes the optimized file to out; Robolectric writes nothing. This shadow writes out as
 * a copy of src (making its parent dirs), then returns what the real method returns on this host.
 * Registered in src/test/resources/robolectric.properties; keeps ShadowDexFile's other behaviour.
 */
@Implements(DexFile.class)
public class ShadowDex2oat extends ShadowDexFile {

    @Implementation
    protected static DexFile loadDex(String sourcePathName, String outputPathName, int flags)
            throws IOException {
        if (outputPathName != null) {
            File out = new File(outputPathName);
            File parent = out.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Unlike dex2oat on a device, out receives the source bytes unchanged, so tests can
            // check that it exists but not its contents.
            Files.copy(new File(sourcePathName).toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return reflector(DexFileReflector.class).loadDex(sourcePathName, outputPathName, flags);
    }

    @ForType(DexFile.class)
    interface DexFileReflector {
        @Static
        @Direct
        DexFile loadDex(String sourcePathName, String outputPathName, int flags) throws IOException;
    }
}
