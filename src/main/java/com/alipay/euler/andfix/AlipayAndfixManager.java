package com.alipay.euler.andfix;

import android.app.Application;

import com.alipay.euler.andfix.patch.PatchManager;
import com.alipay.mobile.quinox.application.LauncherApplicationWrapper;

/**
 * Entry of andfix. Its patch manager works on the application the start registered with
 * LauncherApplicationWrapper, and is made anew when that application changes.
 */
public class AlipayAndfixManager {

    private static AlipayAndfixManager sInstance;

    private Application mApplication;
    private PatchManager mPatchManager;

    /**
     * Created on first call; synchronized, so callers racing on that first call still share one
     * instance.
     */
    public static synchronized AlipayAndfixManager getInstance() {
        if (sInstance == null) {
            sInstance = new AlipayAndfixManager();
        }
        return sInstance;
    }

    public synchronized PatchManager getPatchManager() {
        Application application = LauncherApplicationWrapper.getInstance().getApplication();
        // Compared by identity: a different application object from the wrapper gets a new
        // manager, so files/apatch and the debuggable flag follow that application.
        if (mPatchManager == null || mApplication != application) {
            mApplication = application;
            mPatchManager = new PatchManager(application);
        }
        return mPatchManager;
    }
}
