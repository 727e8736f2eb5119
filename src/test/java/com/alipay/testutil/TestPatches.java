/*
 * Builds patch jars for tests. jar writes the manifest pairs plus one placeholder dex per patch
 * name, and sign signs such a jar in place. trustTestKey installs the same certificate as the
 * app's signature, so signed jars pass the patch code's check while unsigned ones fail it. loadKey
 * makes the RSA pair lazily and keeps it in static fields, so sign and trustTestKey always share
 * one pair. created hands out Created-Time values that never repeat and that sort in call order.
 */
package com.alipay.testutil;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

/**
 * Builds patch jars in the shared patch format and signs them with a key made once per test JVM by
 * the JDK's keytool; the app is given that key's certificate as its own signing certificate.
 */
public final class TestPatches {
    /**
     * Null until loadKey runs, and used as the guard that loads the key only once.
     */
    private static PrivateKey key;
    private static X509Certificate cert;
    /**
     * The last time value handed out, in milliseconds; it starts at 0.
     */
    private static long clock;

    private TestPatches() {
    }

    /** Writes META-INF/PATCH.MF from the key/value pairs and a classes.dex per "name-PatchType". */
    public static File jar(File out, String... keyValues) throws Exception {
        Manifest mf = new Manifest();
        Attributes attrs = mf.getMainAttributes();
        attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Pairs are read two at a time, so an odd-length keyValues throws on its last index.
        for (int i = 0; i < keyValues.length; i += 2) {
            attrs.putValue(keyValues[i], keyValues[i + 1]);
        }
        // Lets a target under a directory that does not exist yet still be written.
        out.getParentFile().mkdirs();
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(out))) {
            jos.putNextEntry(new ZipEntry("META-INF/PATCH.MF"));
            mf.write(jos);
            for (int i = 0; i < keyValues.length; i += 2) {
                if (keyValues[i].endsWith("-PatchType")) {
                    String name = keyValues[i].substring(0, keyValues[i].length() - "-PatchType".length());
                    jos.putNextEntry(new ZipEntry(name + "/classes.dex"));
                    // The content includes the jar's file name and the patch name, so jars with
                    // different file names get different dex bytes.
                    jos.write(("dex\n035\0" + out.getName() + "/" + name).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return out;
    }

    /** Signs the jar in place with the test key. */
    public static File sign(File jar) throws Exception {
        loadKey();
        // Signing writes a sibling file that then replaces the original, because the source jar
        // stays open for reading while sign runs.
        File signed = new File(jar.getPath() + ".signed");
        JarSigner signer = new JarSigner.Builder(key,
                CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(cert)))
                .digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").build();
        try (ZipFile in = new ZipFile(jar); OutputStream os = new FileOutputStream(signed)) {
            signer.sign(in, os);
        }
        Files.move(signed.toPath(), jar.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return jar;
    }

    /** Makes the test certificate the app's signing certificate in Robolectric's package manager. */
    public static void trustTestKey(Context app) throws Exception {
        loadKey();
        PackageInfo info = Shadows.shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // Replaces the app's signatures with the single test certificate, so jars from sign match
        // the app's signature.
        info.signatures = new Signature[]{new Signature(cert.getEncoded())};
    }

    /** A Created-Time value that the legacy Date(String) constructor parses; later calls sort later. */
    @SuppressWarnings("deprecation")
    public static synchronized String created() {
        // Moves at least one second past the last value because toGMTString drops milliseconds.
        // For example, clock 5000 followed by a call at 5200 gives 6000, not a second string for
        // the same second.
        clock = Math.max(clock + 1000, System.currentTimeMillis());
        return new Date(clock).toGMTString();
    }

    private static synchronized void loadKey() throws Exception {
        if (key != null) {
            return;
        }
        // createTempFile only reserves a unique name; the file is deleted so that keytool creates
        // the store itself.
        File store = File.createTempFile("patchkey", ".p12");
        store.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", "testpass", "-alias", "patch", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=Patch Test")
                .redirectErrorStream(true).start();
        // Drains the merged output before waitFor, so the child cannot block on a full pipe.
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (java.io.FileInputStream in = new java.io.FileInputStream(store)) {
            ks.load(in, "testpass".toCharArray());
        }
        key = (PrivateKey) ks.getKey("patch", "testpass".toCharArray());
        cert = (X509Certificate) ks.getCertificate("patch");
        // The store file goes once the key and certificate are held in memory.
        store.delete();
    }
}
