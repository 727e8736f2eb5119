/*
 * Runs named tasks after a delay on one lazily created, shared scheduler. schedule wraps each task
 * so that its thread carries the task's name while it runs, and anything the task throws is logged
 * rather than escaping.
 */
package com.alipay.mobile.quinox.asynctask;

import com.alipay.mobile.quinox.utils.TraceLogger;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app's background tasks. A scheduled task runs on the executor's thread under its own
 * name; what it throws is logged.
 */
public class AsyncTaskExecutor {

    private static final String TAG = "AsyncTaskExecutor";

    private static AsyncTaskExecutor sInstance;

    /**
     * One core thread, so tasks run one at a time and a long task delays those due after it.
     */
    private final ScheduledExecutorService scheduledExecutor = new ScheduledThreadPoolExecutor(1);

    public static synchronized AsyncTaskExecutor getInstance() {
        if (sInstance == null) {
            sInstance = new AsyncTaskExecutor();
        }
        return sInstance;
    }

    public ScheduledFuture<?> schedule(final Runnable runnable, final String name, long delay,
                                       TimeUnit unit) {
        return scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                Thread thread = Thread.currentThread();
                String threadName = thread.getName();
                thread.setName(name);
                try {
                    runnable.run();
                } catch (Throwable t) {
                    TraceLogger.w(TAG, "task " + name + " failed", t);
                } finally {
                    thread.setName(threadName);
                }
            }
        }, delay, unit);
    }
}
