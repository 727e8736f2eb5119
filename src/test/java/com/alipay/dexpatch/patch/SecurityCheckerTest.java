/*
 * Checks the two guards of SecurityChecker. verifyApk accepts a patch jar only when its dex
 * entries carry a valid signature, and a saved fingerprint must match the file's current bytes.
 */
package com.alipay.dexpatch.patch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alipay.testutil.TestPatches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Patch signatures against the app's certificate, and file fingerprints. */
@RunWith(RobolectricTestRunner.class)
public class SecurityCheckerTest {

    private static File jar(Application app, String name, String... kv) throws Exception {
        return TestPatches.jar(new File(app.getCacheDir(), name), kv);
    }

    @Test
    public void verifyApkNeedsEveryDexSignedWithTheAppKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestPatches.trustTestKey(app);
        SecurityChecker checker = new SecurityChecker(app, false);
        File signed = TestPatches.sign(jar(app, "s.jar", "fix-PatchType", "dexpatch"));
        File unsigned = jar(app, "u.jar", "fix-PatchType", "dexpatch");
        // This jar is signed, but with no PatchType header it holds no dex, and a jar without dex
        // fails.
        File noDex = TestPatches.sign(jar(app, "n.jar", "Patch-Name", "n"));
        File tampered = new File(app.getCacheDir(), "t.jar");
        // Copies the signed jar entry by entry, keeping the signature files but swapping every
        // .dex body for other bytes, so the signatures no longer match the content.
        try (ZipFile z = new ZipFile(signed); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tampered))) {
            for (ZipEntry e : Collections.list(z.entries())) {
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(e.getName().endsWith(".dex") ? "dex\n035\0other".getBytes("UTF-8")
                        : z.getInputStream(e).readAllBytes());
            }
        }

        assertTrue(checker.verifyApk(signed));
        assertFalse(checker.verifyApk(unsigned));
        assertFalse(checker.verifyApk(noDex));
        assertFalse(checker.verifyApk(tampered));
        // With true as the second constructor argument, verifyApk lets even the unsigned jar
        // through.
        assertTrue(new SecurityChecker(app, true).verifyApk(unsigned));
    }

    @Test
    public void fingerPrintMatchesOnlyTheSavedContent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SecurityChecker checker = new SecurityChecker(app, false);
        File file = jar(app, "f.jar", "fix-PatchType", "dexpatch");
        assertFalse(checker.verifyFingerPrint(file));
        checker.saveFingerPrint(file, null);
        assertTrue(checker.verifyFingerPrint(file));
        // Appending one zero byte changes the content, so the saved fingerprint no longer matches.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(0);
        }
        assertFalse(checker.verifyFingerPrint(file));
        checker.saveFingerPrint(file, null);
        // Removing the fingerprint right after saving it brings verification back to false.
        checker.removeFingerPrint(file);
        assertFalse(checker.verifyFingerPrint(file));
    }
}
