/*
 * Stores and reloads the record of one module's preparation: device fingerprint, runtime
 * description, origin apk, and the prepared dex and optimized files with their md5s.
 * rewriteModuleInfoFileWithLock turns the fields into Properties, joining arrays with commas and
 * leaving out null fields, and syncs the file to disk. readAndCheckPropertyWithLock parses the
 * file back and returns the result only if isComplete accepts it. Both methods take the class
 * monitor first and then the file lock, and they release the file lock in finally.
 */
package com.alipay.dexpatch.patch;

import android.text.TextUtils;

import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.dexpatch.util.DPLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Properties;

/**
 * What a module's preparation produced, kept as a Properties file in the module workspace. Reads
 * and writes hold a FileChannel lock on a separate lock file, so processes do not see a half
 * written file, and this class's monitor, so threads of this process wait for each other. Arrays
 * are stored comma-joined.
 */
public class ModuleInfo {

    private static final String TAG = "DexP.ModuleInfo";

    public String fingerPrint;
    public String runtimeEnv;
    public String originApk;
    public String originApkMd5;
    /**
     * dexFiles and dexFilesMd5 are parallel arrays, as are oatFiles and oatFilesMd5; isComplete
     * rejects a record whose paired lengths differ.
     */
    public String[] dexFiles;
    public String[] dexFilesMd5;
    public String[] oatFiles;
    public String[] oatFilesMd5;

    private static void put(Properties p, String key, String value) {
        // A null field is left out, so reading it back with getProperty gives null again rather
        // than a string.
        if (value != null) {
            p.setProperty(key, value);
        }
    }

    private static void put(Properties p, String key, String[] values) {
        if (values != null) {
            // Example: {a.dex, b.dex} is stored as "a.dex,b.dex".
            p.setProperty(key, TextUtils.join(",", values));
        }
    }

    private static String[] getArray(Properties p, String key) {
        String v = p.getProperty(key);
        // An empty value reads as an empty array, not as one empty string. The -1 limit keeps
        // trailing empty items, so "a,," splits into three elements and matches the length that
        // was joined.
        return v == null ? null : (v.isEmpty() ? new String[0] : v.split(",", -1));
    }

    private static boolean sameLength(String[] a, String[] b) {
        // Two nulls count as equal, so a record with neither optimized files nor their md5s
        // passes, while a list stored without its md5 list fails.
        return a == null ? b == null : b != null && a.length == b.length;
    }

    /**
     * Complete means the device, runtime and origin apk are recorded, the dex files are listed
     * with one md5 each, and optimized files, when listed, also have one md5 each.
     */
    private boolean isComplete() {
        return !TextUtils.isEmpty(fingerPrint) && !TextUtils.isEmpty(runtimeEnv)
                && !TextUtils.isEmpty(originApk) && dexFiles != null
                && sameLength(dexFiles, dexFilesMd5) && sameLength(oatFiles, oatFilesMd5);
    }

    /**
     * The holder hands the opened RandomAccessFile back to the caller, so unlock can close it even
     * when channel.lock() throws after the file was opened. Opening in "rw" mode creates the lock
     * file if it is missing.
     */
    private static FileLock lock(File lockFile, RandomAccessFile[] holder) throws Exception {
        File parent = lockFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        holder[0] = new RandomAccessFile(lockFile, "rw");
        FileChannel channel = holder[0].getChannel();
        // Within one process, a second overlapping lock on the same file throws
        // OverlappingFileLockException instead of waiting, which is why the public methods are
        // also synchronized.
        return channel.lock();
    }

    private static void unlock(FileLock lock, RandomAccessFile[] holder) {
        if (lock != null) {
            try {
                lock.release();
            } catch (Throwable e) {
                DPLogger.printStackTrace(TAG, e, "unlock failed");
            }
        }
        // Closing the RandomAccessFile also closes its channel.
        DPFileUtil.closeQuietly(holder[0]);
    }

    /**
     * Returns null when the file is missing, unreadable or incomplete.
     */
    public static synchronized ModuleInfo readAndCheckPropertyWithLock(File infoFile, File lockFile) {
        // A missing file returns before any locking, so no lock file is created for a module that
        // was never prepared.
        if (infoFile == null || !infoFile.isFile()) {
            return null;
        }
        RandomAccessFile[] holder = new RandomAccessFile[1];
        FileLock lock = null;
        FileInputStream in = null;
        try {
            lock = lock(lockFile, holder);
            Properties p = new Properties();
            in = new FileInputStream(infoFile);
            p.load(in);
            ModuleInfo info = new ModuleInfo();
            info.fingerPrint = p.getProperty("fingerPrint");
            info.runtimeEnv = p.getProperty("runtimeEnv");
            info.originApk = p.getProperty("originApk");
            info.originApkMd5 = p.getProperty("originApkMd5");
            info.dexFiles = getArray(p, "dexFiles");
            info.dexFilesMd5 = getArray(p, "dexFilesMd5");
            info.oatFiles = getArray(p, "oatFiles");
            info.oatFilesMd5 = getArray(p, "oatFilesMd5");
            // An incomplete record is treated as absent, so callers only need to check for null.
            if (!info.isComplete()) {
                DPLogger.e(TAG, "readAndCheckPropertyWithLock: incomplete " + infoFile);
                return null;
            }
            return info;
        } catch (Throwable e) {
            DPLogger.printStackTrace(TAG, e, "readAndCheckPropertyWithLock failed: " + infoFile);
            return null;
        } finally {
            // The stream is closed before the lock is released, so no read is still open when
            // another process gets the lock.
            DPFileUtil.closeQuietly(in);
            unlock(lock, holder);
        }
    }

    public static synchronized boolean rewriteModuleInfoFileWithLock(File infoFile, ModuleInfo info, File lockFile) {
        if (infoFile == null || info == null) {
            return false;
        }
        RandomAccessFile[] holder = new RandomAccessFile[1];
        FileLock lock = null;
        FileOutputStream out = null;
        try {
            lock = lock(lockFile, holder);
            Properties p = new Properties();
            put(p, "fingerPrint", info.fingerPrint);
            put(p, "runtimeEnv", info.runtimeEnv);
            put(p, "originApk", info.originApk);
            put(p, "originApkMd5", info.originApkMd5);
            put(p, "dexFiles", info.dexFiles);
            put(p, "dexFilesMd5", info.dexFilesMd5);
            put(p, "oatFiles", info.oatFiles);
            put(p, "oatFilesMd5", info.oatFilesMd5);
            // Passing false truncates the old content. Because this happens only while the lock is
            // held, readers that take the lock never see the emptied file.
            out = new FileOutputStream(infoFile, false);
            p.store(out, null);
            // The bytes are forced to storage before true is returned, so the written record
            // survives a crash right after.
            out.getFD().sync();
            return true;
        } catch (Throwable e) {
            DPLogger.printStackTrace(TAG, e, "rewriteModuleInfoFileWithLock failed: " + infoFile);
            return false;
        } finally {
            // The output is closed before unlock, so a reader that gets the lock next sees the
            // whole file.
            DPFileUtil.closeQuietly(out);
            unlock(lock, holder);
        }
    }
}
