/*
 * Checks that with the jerk-monitor preference left off, a UI-entry launch starts no frame
 * watching: no dropped frame is logged and no receiver takes the activity-resume broadcast.
 */
package com.alipay.mobile.quinox.framemonitor;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JerkMonitorOffTest {

    @Test
    public void uiEntryWithPreferenceOffStartsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        JerkMonitorTest.enterUi(app);

        JerkMonitor.getInstance().startJerkWatch2(app);

        assertFalse(JerkMonitorTest.stallIsLogged());
        // false means no receiver is registered for the resume intent.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(JerkMonitorTest.RESUME));
    }
}
