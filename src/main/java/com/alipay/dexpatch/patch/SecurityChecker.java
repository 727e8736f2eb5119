/*
 * Verifies patch jars against the app's signing certificate and keeps MD5 fingerprints of patch
 * files in private SharedPreferences. The constructor loads the public key from the first package
 * signature unless debuggable is set, in which case verifyApk accepts every file. verifyApk reads
 * each dex entry in full so that JarFile checks its digests, then checks the entry's certificates
 * against that key, and remembers passing MD5s for the life of the instance. Fingerprints are
 * stored, compared and removed under the file name plus "_md5", so files with the same name in
 * different directories share one entry.
 */
package com.alipay.dexpatch.patch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.dexpatch.util.DPLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class SecurityChecker {

    private static final String TAG = "DexP.SecurityChecker";

    private static final String SP_NAME = "_dexpatch_";

    private final Context context;
    /**
     * Stays null when debuggable is set or when the certificate lookup throws.
     */
    private PublicKey publicKey;
    private boolean debuggable;

    /**
     * MD5s of jars that passed verifyApk; it lives only in memory and is never cleared.
     */
    private Set<String> verifiedMd5Set;

    public SecurityChecker(Context context, boolean debuggable) {
        this.context = context;
        this.verifiedMd5Set = new HashSet<String>();
        initPublicKey(context, debuggable);
    }

    private void initPublicKey(Context context, boolean debuggable) {
        if (debuggable) {
            this.debuggable = true;
            return;
        }

        try {
            // Get info about the contents of an
            // application package
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // Only the first signature is used; any further signers are ignored.
            X509Certificate cert = (X509Certificate) certFactory
                    .generateCertificate(new ByteArrayInputStream(
                            packageInfo.signatures[0].toByteArray()));
            this.publicKey = cert.getPublicKey();
        } catch (Throwable t) {
            DPLogger.printStackTrace(TAG, t, "init");
        }
    }

    /**
     * Reads the entry to its end, because JarFile checks the entry's digest as it is read and only
     * then has the certificates for getCertificates.
     */
    private static void drainEntry(JarFile jar, JarEntry entry) throws IOException {
        InputStream in = null;
        try {
            in = jar.getInputStream(entry);

            byte[] buffer = new byte[8 * 1024];
            // we just read. this will throw a SecurityException
            // if a signature/digest check fails.
            while (in.read(buffer) > 0) {

            }
        } finally {
            if (null != in) {
                in.close();
            }
        }
    }

    public boolean isDebug() {
        return debuggable;
    }

    /**
     * The key uses only the file name, so any file with this name loses its stored fingerprint.
     */
    public void removeFingerPrint(File file) {
        if (null == file)
            return;

        final String fileName = file.getName();

        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove(fileName + "_md5");

        editor.commit();
    }

    /**
     * An empty md5 is computed from the file; nothing is stored if the file is null or the
     * computed value is empty.
     */
    public void saveFingerPrint(File file, String md5) {
        if (TextUtils.isEmpty(md5)) {
            if (null == file)
                return;

            md5 = DPFileUtil.getMD5(file);
        }

        if (!TextUtils.isEmpty(md5)) {
            storeFingerPrint(file.getName(), md5);
        }
    }

    /**
     * Verifies that every dex entry of the given jar is signed with the app's certificate.
     */
    public boolean verifyApk(File file) {

        if (debuggable) {
            DPLogger.i(TAG, "verifyApk: mDebuggable = true");
            return true;
        }

        JarFile jar = null; // SUPPRESS CHECKSTYLE
        JarEntry dexEntry = null; // SUPPRESS CHECKSTYLE
        boolean bRet = false; // SUPPRESS CHECKSTYLE
        do {

            String theMd5 = null;
            // A file whose MD5 passed before returns true without opening the jar again.
            try {
                theMd5 = DPFileUtil.getMD5(file);

                if (!TextUtils.isEmpty(theMd5) && verifiedMd5Set.contains(theMd5)) {
                    DPLogger.i(TAG, "verifyApk: hit mVerifiedSet, return true");
                    bRet = true;
                    break;
                }

                jar = new JarFile(file);
                boolean allVerified = true;
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry en = entries.nextElement();
                    String name = en.getName();
                    if (!name.endsWith(".dex")) {
                        continue;
                    }
                    dexEntry = en;

                    drainEntry(jar, en);

                    Certificate[] certs = en.getCertificates();

                    // An unsigned dex entry has null certificates, and one failed entry makes the
                    // whole jar fail.
                    if (certs == null || !verifyCertificates(file, certs)) {
                        allVerified = false;
                        break;
                    }
                }

                // A jar with no dex entries returns false.
                if (null == dexEntry) {
                    break;
                }

                bRet = allVerified;
                if (bRet) {
                    if (!TextUtils.isEmpty(theMd5)) {
                        verifiedMd5Set.add(theMd5);
                    }
                }

            } catch (Throwable t) {
                DPLogger.printStackTrace(TAG, t, file.getAbsolutePath());
                // Any exception while reading or verifying gives false.
                break;
            } finally {
                if (jar != null) {
                    try {
                        jar.close();
                    } catch (Throwable e) {
                        DPLogger.printStackTrace(TAG, e, file.getAbsolutePath());
                    }
                }
            }

        } while (false);

        return bRet;
    }

    public boolean verifyFingerPrint(File file) {
        if (null == file)
            return false;

        // Succeeds only when the file's current MD5 is non-null and equals the value stored under
        // its name.
        final String fileMd5 = DPFileUtil.getMD5(file);
        final String storedFileMd5 = loadFingerPrint(file.getName());
        return fileMd5 != null && TextUtils.equals(fileMd5, storedFileMd5);
    }

    /**
     * Tries the certificates from last to first and succeeds on the first that verifies against
     * the key; an empty array gives false.
     */
    private boolean verifyCertificates(File file, Certificate[] certs) {
        if (certs.length > 0) {
            for (int i = certs.length - 1; i >= 0; i--) {
                try {
                    certs[i].verify(this.publicKey);
                    return true;
                } catch (Throwable t) {
                    DPLogger.printStackTrace(TAG, t, file.getAbsolutePath());
                }
            }
        }
        return false;
    }

    private void storeFingerPrint(String fileName, String md5) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(md5)) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(fileName + "_md5", md5);
        // commit writes synchronously, so the value is saved before this returns.
        editor.commit();
    }

    private String loadFingerPrint(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);

        return sharedPreferences.getString(fileName + "_md5", null);
    }
}
