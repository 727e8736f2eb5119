package com.alipay.mobile.common.logging.api;

import android.content.Context;

/**
 * Entry of the logging framework. The start calls init first; the log context and the process
 * information belong to the application given there.
 */
public class LoggerFactory {

    /**
     * Needs no context, so it works before init.
     */
    private static final TraceLogger sTraceLogger = new TraceLogger();
    /**
     * Null until init; volatile, so other threads see the objects init made.
     */
    private static volatile LogContext sLogContext;
    private static volatile ProcessInfo sProcessInfo;

    public static synchronized void init(Context context) {
        // Held statically, so the application context is kept rather than the caller's.
        Context appContext = context.getApplicationContext();
        sLogContext = new LogContext(appContext);
        sProcessInfo = new ProcessInfo(appContext);
    }

    public static TraceLogger getTraceLogger() {
        return sTraceLogger;
    }

    public static LogContext getLogContext() {
        return sLogContext;
    }

    public static ProcessInfo getProcessInfo() {
        return sProcessInfo;
    }
}
