/*
 * Checks that JitDealer refuses its three JIT calls when the API level is unsupported or its
 * native library cannot load, reading each decision from the logs under the JitDealer tag.
 */
package com.alipay.jitdealer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JitDealerTest {

    /** No jitdealer library here. One method, because the library load is tried once per process. */
    @Test
    public void declinesOutsideApi24To27AndWithoutTheLibrary() {
        // At the host SDK level, each of the three calls logs one unsupported check, and the
        // library load fails once.
        assertFalse(JitDealer.toggleJitRef(true));
        assertFalse(JitDealer.setUseJitCompilation(true));
        JitDealer.disableJitCompileMethod();
        assertEquals(1, count("load jitdealer.so got error!"));
        assertEquals(3, count("checkSupport apiLevel not support, false!"));

        // On API 25 the emulated armeabi-v7a, non-YunOS device is supported, but without the library nothing runs.
        ShadowLog.clear();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is restored in finally; otherwise later tests in this
        // JVM would see 25.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertFalse(JitDealer.toggleJitRef(false));
            assertFalse(JitDealer.setUseJitCompilation(false));
            JitDealer.disableJitCompileMethod();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(3, count("checkSupport true!"));
        // No new load error is logged, so the earlier failed load is not retried, yet every call
        // still returns false.
        assertEquals(0, count("load jitdealer.so got error!"));
    }

    private static int count(String msg) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JitDealer")) {
            if (msg.equals(item.msg)) {
                n++;
            }
        }
        return n;
    }
}
