/*
 * Each of the two executors is created on first request and the same one is returned afterwards.
 * Each is backed by one named daemon thread, so its tasks run one at a time in submission order
 * and do not keep the process alive.
 */
package com.alipay.dexpatch.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Single background threads: one runs patch preparations in order, one deletes files.
 */
public class ThreadUtil {

    private static ExecutorService patchExecutor;
    private static ExecutorService fileExecutor;

    private static ThreadFactory namedFactory(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                // As a daemon thread, it lets the VM exit without waiting for queued preparation
                // or deletion work.
                t.setDaemon(true);
                return t;
            }
        };
    }

    /**
     * Synchronized so that two first callers cannot create two executors.
     */
    public static synchronized ExecutorService getPatchExecutor() {
        if (patchExecutor == null) {
            patchExecutor = Executors.newSingleThreadExecutor(namedFactory("DexP-patch"));
        }
        return patchExecutor;
    }

    public static synchronized ExecutorService getFileExecutor() {
        if (fileExecutor == null) {
            fileExecutor = Executors.newSingleThreadExecutor(namedFactory("DexP-file"));
        }
        return fileExecutor;
    }
}
