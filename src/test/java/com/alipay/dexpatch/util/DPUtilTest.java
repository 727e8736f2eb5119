/*
 * Checks the ELF reader on a hand-built file and on broken ones, the oat path rules for optimized
 * files, and what the device and native probes report on this host. minimalElf supplies the ELF
 * bytes, which are written into the files dir before parsing.
 */
package com.alipay.dexpatch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Build;

import com.alipay.dexpatch.nat.DPNative;

import dalvik.system.VMRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** Optimized-file rules, and the native and device probes on this host (SDK 35, no native lib). */
@RunWith(RobolectricTestRunner.class)
public class DPUtilTest {

    /** A 64-bit little-endian ELF: header, a ".shstrtab" and two section headers. */
    private static byte[] minimalElf() {
        // The buffer is 208 bytes: a 64-byte header, the 11-byte name table at offset 64, then two
        // 64-byte section headers from offset 80, the first left all zero and the second at 144.
        ByteBuffer b = ByteBuffer.allocate(208).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{0x7F, 'E', 'L', 'F', 2, 1, 1}).position(16);
        b.putShort((short) 3).putShort((short) 0xB7).putInt(1).putLong(0).putLong(0).putLong(80).putInt(0);
        b.putShort((short) 64).putShort((short) 0).putShort((short) 0).putShort((short) 64)
                .putShort((short) 2).putShort((short) 1);
        b.put("\0.shstrtab\0".getBytes()).position(144);
        // The second section header names entry 1 of the table and points at offset 64 with length
        // 11, matching the string written above.
        b.putInt(1).putInt(3).putLong(0).putLong(0).putLong(64).putLong(11);
        return b.array();
    }

    private static void assertNotElf(File file) {
        try {
            new DPElfFile(file).close();
            fail("parsed " + file);
        } catch (IOException expected) {
            // rejected
        }
    }

    @Test
    public void elfFileParsesAValidHeaderAndRejectsBrokenOnes() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File good = new File(dir, "good.odex");
        File truncated = new File(dir, "truncated.odex");
        File dex = new File(dir, "classes.odex");
        byte[] elf = minimalElf();
        Files.write(good.toPath(), elf);
        // Cut at 150 bytes, inside the second section header, so the magic is intact but the
        // section table is incomplete.
        Files.write(truncated.toPath(), Arrays.copyOf(elf, 150));
        Files.write(dex.toPath(), "dex\n035\0".getBytes());

        // The magic check accepts the truncated file too; only the full parse in the DPElfFile
        // constructor rejects it.
        assertEquals(1, DPElfFile.getFileTypeByMagic(good));
        assertEquals(1, DPElfFile.getFileTypeByMagic(truncated));
        assertNotEquals(1, DPElfFile.getFileTypeByMagic(dex));
        try {
            DPElfFile.getFileTypeByMagic(new File(dir, "missing"));
            fail();
        } catch (IOException expected) {
            // unreadable
        }
        new DPElfFile(good).close();
        assertNotElf(truncated);
        assertNotElf(dex);
    }

    @Test
    public void optimizedPathIsUnderOatOfThePrimaryAbiInstructionSet() throws Exception {
        String isa = VMRuntime.getInstructionSet(Build.SUPPORTED_ABIS[0]);
        assertEquals(isa, DPSystemUtil.getCurrentInstructionSet());
        // The optimized file goes into oat/<instruction set> beside the jar, with the extension
        // changed to .odex; the second argument does not show in either result here.
        assertEquals("/d/oat/" + isa + "/p.odex", DPFileUtil.getOptimizedPathFor(new File("/d/p.jar"), new File("/x")));
        assertEquals("/d/oat/" + isa, DPFileUtil.getOptimizedDirFor(new File("/d"), new File("/x")));
    }

    @Test
    public void probesAnswerForThisHost() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(DPCompat.isSupported());
        assertFalse(DPSystemUtil.isSystemOTA(Build.FINGERPRINT));
        assertTrue(DPSystemUtil.isSystemOTA("old/fingerprint"));
        assertFalse(DPSystemUtil.isRuntimeEnvChange(DPSystemUtil.getRuntimeEnv()));
        // A stored runtime environment that differs from getRuntimeEnv counts as a change.
        assertTrue(DPSystemUtil.isRuntimeEnvChange("1.6.0||arm"));
        // no libdexpatch here: every native step reports failure
        assertFalse(DPNative.tryStopArtJit());
        assertFalse(DPNative.tryResumeArtJit());
        assertFalse(DPNative.tryHookDalvikResolveClass());
        // no DexImageLoader here
        assertFalse(DPDexImage.registerDexImageForDexPatch(app, "id", "1", null));
    }
}
