/*
 * Holds framework-wide state behind a lazily created singleton: a global lock object, a cached
 * SecurityChecker, and a persisted set of file paths waiting to be deleted. The pending set lives
 * in the framework's SharedPreferences under one key. Record and remove each read the set, change
 * a copy and commit it back, all under the instance monitor, so two threads cannot lose each
 * other's change.
 */
package com.alipay.dexpatch.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alipay.dexpatch.patch.SecurityChecker;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Shared state of the dex patch framework: the lock that orders every patch state change, the
 * security checker, and the record of patch files whose deletion had to wait.
 */
public class ToolsUtil {

    /**
     * Callers synchronize on this object directly; it is a different lock from the instance
     * monitor the methods below take.
     */
    public static final Object PATCH_PROCESS_LOCK = new Object();

    private static final String KEY_FILES_TO_DELETE = "dp_files_to_delete";

    private static ToolsUtil instance;

    private SecurityChecker securityChecker;
    private Context checkerContext;

    public static synchronized ToolsUtil getInstance() {
        if (instance == null) {
            instance = new ToolsUtil();
        }
        return instance;
    }

    /**
     * Created on first use and kept; another context gets a new checker bound to it.
     */
    public synchronized SecurityChecker getSecurityChecker(Context context, boolean debuggable) {
        // Contexts are compared by identity, so a different Context object replaces the checker.
        // While the context matches, the debuggable flag of later calls has no effect.
        if (securityChecker == null || checkerContext != context) {
            securityChecker = new SecurityChecker(context, debuggable);
            checkerContext = context;
        }
        return securityChecker;
    }

    public synchronized void recordPatchFileToDelete(Context context, File file) {
        if (context == null || file == null) {
            return;
        }
        SharedPreferences sp = DPFileUtil.getDPSharedPreferences(context);
        // The set returned by getStringSet must not be changed in place, so a copy is edited and
        // written back. commit writes synchronously, so the path is stored before this method
        // returns.
        Set<String> files = new HashSet<String>(sp.getStringSet(KEY_FILES_TO_DELETE, new HashSet<String>()));
        files.add(file.getAbsolutePath());
        sp.edit().putStringSet(KEY_FILES_TO_DELETE, files).commit();
        DPLogger.i("DexP.ToolsUtil", "recordPatchFileToDelete: " + file.getAbsolutePath());
    }

    public synchronized Set<String> getPatchFilesToDelete(Context context) {
        // Returns a copy, so callers can change it without touching the stored set.
        return new HashSet<String>(DPFileUtil.getDPSharedPreferences(context)
                .getStringSet(KEY_FILES_TO_DELETE, new HashSet<String>()));
    }

    public synchronized void removePatchFileToDelete(Context context, String path) {
        SharedPreferences sp = DPFileUtil.getDPSharedPreferences(context);
        Set<String> files = new HashSet<String>(sp.getStringSet(KEY_FILES_TO_DELETE, new HashSet<String>()));
        // Commits only when the path was present, so removing an unknown path writes nothing.
        if (files.remove(path)) {
            sp.edit().putStringSet(KEY_FILES_TO_DELETE, files).commit();
        }
    }
}
