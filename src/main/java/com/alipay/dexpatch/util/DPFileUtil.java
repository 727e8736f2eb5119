/*
 * Collects file and path helpers for patch storage. They cover MD5 hashing, quiet closing,
 * copying, recursive delete and listing, and the layout of patch directories under the app data
 * dir. They also place optimized dex output, which differs before and after API 26. Most helpers
 * return null, true or do nothing on null or missing input rather than throw. The exceptions are
 * copyFileUsingStream, which rethrows I/O errors unchecked, and the optimized-path helpers, which
 * throw DPException when the instruction set cannot be read.
 */
package com.alipay.dexpatch.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import com.alipay.dexpatch.exception.DPException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * File Utility class.
 */
public class DPFileUtil {
    /**
     * Returns null on any error and leaves closing the stream to the caller.
     */
    private static String computeMd5(InputStream is) {
        try {
            BufferedInputStream bis = new BufferedInputStream(is);
            MessageDigest md = MessageDigest.getInstance("MD5");

            StringBuilder hexResult = new StringBuilder(32);

            byte[] buffer = new byte[100 * 1024];
            for (; ; ) {
                int readed = bis.read(buffer);
                if (readed == -1) {
                    break;
                }

                md.update(buffer, 0, readed);
            }

            byte[] result = md.digest();

            for (int i = 0; i < result.length; i++) {
                // Adding 0x100 forces three hex digits, and the leading one is dropped to keep a
                // zero-padded pair: byte 0x0A gives "10a", which becomes "0a".
                String hexStr = Integer.toString(0x100 + (result[i] & 0xFF), 16);
                hexResult.append(hexStr.substring(1));
            }

            return hexResult.toString();
        } catch (Throwable thr) {
            // ignore
            return null;
        }
    }

    /**
     * Check if given md5 is valid md5.
     *
     * @param md5 source md5.
     * @return true if valid
     */
    public static boolean checkIfMd5Valid(String md5) {
        // Checks only length, not that the characters are hex.
        return md5 != null && md5.length() == 32;
    }

    public static void closeQuietly(Object closeable) {
        if (closeable == null) {
            return;
        }

        // Any other type throws IllegalArgumentException, which is raised before the try and so is
        // not swallowed. AutoCloseable is accepted only on API 19 and up.
        if (!(closeable instanceof Closeable)
            && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && closeable instanceof AutoCloseable)
            && !(closeable instanceof ZipFile)) {
            throw new IllegalArgumentException("obj: " + closeable + " cannot be closed.");
        }

        try {
            if (closeable instanceof Closeable) {
                ((Closeable) closeable).close();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && closeable instanceof AutoCloseable) {
                ((AutoCloseable) closeable).close();
            } else {
                ((ZipFile) closeable).close();
            }
        } catch (Throwable e) {
            // ignore any error.
        }
    }

    public static void closeZip(ZipFile zf) {
        try {
            if (zf != null) {
                zf.close();
            }
        } catch (Throwable thr) {
            DPLogger.printStackTrace("DexP.FileUtil", thr, "closeZip: Failed to close resource");
        }
    }

    /**
     * Does nothing and reports nothing when source is missing, unreadable, not a file or empty, or
     * when target is null.
     */
    @SuppressWarnings("ConstantConditions")
    public static void copyFileUsingStream(File source, File target) {
        // check parameter.
        if (!isLegalFile(source) || target == null) {
            return;
        }

        // compare path.
        if (source.getAbsolutePath().equals(target.getAbsolutePath())) {
            // Returns here because opening the target would truncate the source when both are the
            // same file.
            return;
        }

        // make sure target dir exists.
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            inStream = new FileInputStream(source);
            // The second argument is false, so an existing target is overwritten, not appended to.
            outStream = new FileOutputStream(target, false);

            byte[] buffer = new byte[16384];
            int readed;
            while ((readed = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, readed);
            }
        } catch (Throwable thr) {
            // rethrow checked IO errors without declaring them
            throw sneakyThrow(thr);
        } finally {
            closeQuietly(inStream);
            closeQuietly(outStream);
        }
    }

    /**
     * Deletes depth first and returns true only if every deletion succeeded; a path that does not
     * exist counts as success.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }

        if (dir.isFile()) {
            return safeDeleteFile(dir);
        }

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                boolean ret = true;

                for (File file : files) {
                    // The recursive call comes before && so one failed child does not stop its
                    // siblings from being deleted.
                    ret = deleteDir(file) && ret;
                }

                ret = safeDeleteFile(dir) && ret;

                return ret;
            }
        }

        return true;
    }

    public static SharedPreferences getDPSharedPreferences(Context context) {
        return context.getSharedPreferences("_dexpatch_", Context.MODE_PRIVATE);
    }

    public static String getDexDirPath(String basePath) {
        return new File(basePath, "dex").getAbsolutePath();
    }

    public static SharedPreferences getDynamicReleaseSGPreferences(Context context) {
        return context.getSharedPreferences("DynamicReleaseSG", Context.MODE_PRIVATE);
    }

    public static String getMD5(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The stream is closed in the finally block below, since computeMd5 leaves it open.
            return computeMd5(fis);
        } catch (Throwable e) {
            // ignore
        } finally {
            closeQuietly(fis);
        }

        return null;
    }

    /**
     * For example workspace "/w", module "m" and eTag "e" give "/w/m/e"; returns null if any part
     * is null or empty.
     */
    public static String getModuleWorkspacePath(File workspaceDir, String moduleName, String eTag) {
        if (workspaceDir == null
            || TextUtils.isEmpty(moduleName)
            || TextUtils.isEmpty(eTag)) {

            return null;
        }

        return new File(workspaceDir, moduleName + "/" + eTag).getAbsolutePath();
    }

    public static String getODexDirPath(String basePath) {
        return new File(basePath, "odex").getAbsolutePath();
    }

    /**
     * @param codeCacheDir DO NOT depend on this dir if Android Sdk Api Level >= 26
     * @return optimized dir path
     */
    public static String getOptimizedDirFor(File dataDir, File codeCacheDir) {
        if (dataDir == null || codeCacheDir == null) {
            return null;
        }

        // setup optimized dir
        String optimizedDir;
        // On API 26 and up the result is "<dataDir>/oat/<isa>", and codeCacheDir must be non-null
        // but is not used.
        if (DPSystemUtil.isAfterAndroidO()) {
            // Sdk Level >= 26
            String instructionSet;
            try {
                instructionSet = DPSystemUtil.getCurrentInstructionSet();
            } catch (Throwable e) {
                throw new DPException("getOptimizedDirFor: getCurrentInstructionSet fail:", e);
            }

            optimizedDir = dataDir.getAbsolutePath() + "/oat/" + instructionSet;

        } else {
            // Sdk Level < 26
            optimizedDir = codeCacheDir.getAbsolutePath();
        }

        return optimizedDir;
    }

    /**
     * Builds the path of the optimized output for dexFile; the API 26 and up branch ignores
     * optimizedDir.
     */
    public static String getOptimizedPathFor(File dexFile, File optimizedDir) {
        if (DPSystemUtil.isAfterAndroidO()) {
            // Sdk Level >= 26
            String instructionSet;
            try {
                instructionSet = DPSystemUtil.getCurrentInstructionSet();
            } catch (Exception e) {
                throw new DPException("getOptimizedPathFor: getCurrentInstructionSet fail:", e);
            }

            File parentDir = dexFile.getParentFile();

            String fileName = dexFile.getName();
            int lastDotPos = fileName.lastIndexOf('.');

            // A dot at index 0 is kept, so ".x" becomes ".x.odex", while "p.jar" becomes "p.odex".
            if (lastDotPos > 0) {
                fileName = fileName.substring(0, lastDotPos);
            }

            /*
             * The file name will be of the format <code>&lt;isa&gt;/&lt;name&gt;.odex</code>
             * under the "oat" dir next to the dex file.
             */
            return parentDir.getAbsolutePath() + "/oat/" + instructionSet + "/" + fileName + ".odex";
        } else {
            // in sdk < 26, the .dex-named file is placed in optimizedDir.
            String fileName = dexFile.getName();

            // "p.jar" becomes "p.dex", "p" becomes "p.dex", and "p.dex" stays as it is.
            if (!fileName.endsWith(".dex")) {
                int lastDot = fileName.lastIndexOf(".");

                if (lastDot < 0) {
                    fileName = fileName + ".dex";
                } else {
                    // The capacity equals the stem length plus the four characters of ".dex".
                    StringBuilder sb = new StringBuilder(lastDot + 4);
                    sb.append(fileName, 0, lastDot);
                    sb.append(".dex");
                    fileName = sb.toString();
                }
            }

            return new File(optimizedDir, fileName).getPath();
        }
    }

    /**
     * Returns "<dataDir>/dexpatch", the base for the patch and workspace dirs below; null when the
     * context or its data dir is missing.
     */
    public static File getPatchBaseDir(Context context) {
        if (context == null) {
            return null;
        }

        ApplicationInfo appInfo = context.getApplicationInfo();
        if (appInfo == null || TextUtils.isEmpty(appInfo.dataDir)) {
            return null;
        }

        return new File(appInfo.dataDir, "dexpatch");
    }

    public static File getPatchFileDir(Context context) {
        if (context == null) {
            return null;
        }

        File baseDir = getPatchBaseDir(context);
        if (baseDir == null) {
            return null;
        }

        // ${baseDir}/patch
        return new File(baseDir, "patch");
    }

    public static File getPatchInfoFile(String parent) {
        return new File(parent, "patch.info");
    }

    public static File getPatchInfoLockFile(String parent) {
        return new File(parent, "lock.info");
    }

    public static File getPatchWorkspaceDir(Context context) {
        if (context == null) {
            return null;
        }

        File baseDir = getPatchBaseDir(context);
        if (baseDir == null) {
            return null;
        }

        // ${baseDir}/workspace
        return new File(baseDir, "workspace");
    }

    /**
     * Empty files count as not legal, so copyFileUsingStream skips them.
     */
    public static boolean isLegalFile(File src) {
        return src != null && src.exists() && src.canRead() && src.isFile() && src.length() > 0;
    }

    /**
     * List all files and dirs under {@code src} whose absolute path does not start with
     * one of {@code forbiddenPrefix}. A dir is also skipped if one of {@code forbiddenPrefix}
     * lies inside it.
     *
     * @param src             dir or file
     * @param outSrcFiles     collected files and dirs
     * @param forbiddenPrefix path prefixes to skip, may be null
     * @param includeSrcDir   also add {@code src} itself to outSrcFiles if it is a dir
     */
    public static void listAllFiles(File src, List<File> outSrcFiles, List<String> forbiddenPrefix, boolean includeSrcDir) {
        // The walk is post-order, so a dir's contents are added before the dir itself.
        // includeSrcDir affects only the top call, because recursion always passes true.
        if (src == null || !src.exists() || outSrcFiles == null) {
            return;
        }

        if (src.isFile()) {
            boolean needForbid = false;
            if (forbiddenPrefix != null) {
                for (String forbidPrefix : forbiddenPrefix) {
                    // Matching is by plain string prefix, so "/a/b" also excludes "/a/bc".
                    if (src.getAbsolutePath().startsWith(forbidPrefix)) {
                        needForbid = true;
                    }
                }
            }

            if (!needForbid) {
                outSrcFiles.add(src);
            }
        } else if (src.isDirectory()) {
            File[] files = src.listFiles();

            if (files != null) {
                for (File file : files) {
                    listAllFiles(file, outSrcFiles, forbiddenPrefix, true);
                }
            }

            // forbidden parent dir
            boolean needForbiddenDir = false;

            if (forbiddenPrefix != null) {
                for (String forbidPrefix : forbiddenPrefix) {
                    // The second test also skips every ancestor of a forbidden path. With prefix
                    // "/a/b/c", dir "/a/b" is left out but its other children are still listed.
                    if (src.getAbsolutePath().startsWith(forbidPrefix)
                        || forbidPrefix.startsWith(src.getAbsolutePath())) {
                        needForbiddenDir = true;
                    }
                }
            }

            if (!needForbiddenDir && includeSrcDir) {
                outSrcFiles.add(src);
            }
        }
    }

    /**
     * @return true if file doesn't exist or successfully deleted.
     */
    public static boolean safeDeleteFile(File file) {
        if (file == null) {
            return true;
        }

        boolean deleted = true;

        if (file.exists()) {
            DPLogger.i("DexP.FileUtil", "safeDeleteFile: try to delete path: " + file.getPath());

            // On failure the file is queued for deletion at VM exit, but the method still returns
            // false.
            deleted = file.delete();
            if (!deleted) {
                DPLogger.e("DexP.FileUtil", "safeDeleteFile: Failed to delete file, try to delete when exit. path: " + file.getPath());
                file.deleteOnExit();
            }
        }

        return deleted;
    }

    /**
     * Returns true only if the entry name has none of "..", "/", "\\" or "%". So "classes.dex"
     * passes and "lib/x.so" fails.
     */
    public static boolean zipPathSecurityCheck(String entryName) {
        if (entryName.contains("..")
            || entryName.contains("/")
            || entryName.contains("\\")
            || entryName.contains("%")
            ) {
            return false;
        }

        return true;
    }

    public static String getMD5(String content) {
        if (content == null || content.length() <= 0) {
            return null;
        }

        ByteArrayInputStream bais = null;
        try {
            // getBytes uses the platform default charset, so the hash depends on that charset for
            // non-ASCII text.
            bais = new ByteArrayInputStream(content.getBytes());
            return computeMd5(bais);
        } catch (Throwable e) {
            // ignore
        } finally {
            closeQuietly(bais);
        }

        return null;
    }

    /**
     * T is inferred as RuntimeException at the call site, so checked exceptions pass without a
     * throws clause. The return type only lets callers write "throw", since the method always
     * throws.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
