package com.alipay.mobile.quinox;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.alipay.android.phone.mobilecommon.dynamicrelease.processor.hotpatch.HotpatchProcessor;
import com.alipay.dexpatch.DexPatchManager;
import com.alipay.dexpatch.compat.ContextImpl;
import com.alipay.instantrun.IRContext;
import com.alipay.instantrun.InstantRunManager;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.quinox.application.LauncherApplicationWrapper;
import com.alipay.mobile.quinox.compat.ClassLoaderCompat;
import com.alipay.mobile.quinox.framemonitor.JerkMonitor;

import java.util.Set;

/**
 * The app's start: creates the frameworks and sets them going, in the order they depend on each
 * other. Patches are applied before the outer environment is marked ready, so deferred monitor and
 * restart requests of the dex patch framework run once everything they need exists.
 */
public class LauncherApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The wrapper and the logger come first. appVersion below is read from the log context, so
        // LoggerFactory.init must run before it.
        LauncherApplicationWrapper.init(this);
        LoggerFactory.init(this);

        // Nonzero only when the manifest marks the app debuggable.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        String appVersion = LoggerFactory.getLogContext().getProductVersion();

        // The listed models' dex order is fixed before any patch dex joins the app's class loader.
        ClassLoaderCompat.patchPathClassLoader(getClassLoader());

        InstantRunManager instantRunManager = InstantRunManager.getInstance(this);
        instantRunManager.setIRContext(new IRContext() {
            @Override
            public boolean loadByDefaultClassLoader(String patchName) {
                // The app has one class loader, so its own serves every patch name.
                return true;
            }
        });
        // init runs before the preload names are read. Those patches load right away, before the
        // dex patch framework starts.
        instantRunManager.init(appVersion, debuggable);
        Set<String> preLoadPatchNames = instantRunManager.getPreLoadPatchNames();
        for (String patchName : preLoadPatchNames) {
            instantRunManager.loadPatch(patchName, getClassLoader());
        }

        // The dex patch framework is initialised before its host patch is loaded into the app's
        // loader.
        DexPatchManager.getInstance().init(this, new ContextImpl(), appVersion, debuggable);
        DexPatchManager.getInstance().loadPatch("host", getClassLoader());

        HotpatchProcessor.restoreHotpatchState(this);

        // Set only after every patch load above. The deferred dex patch work released by these
        // flags then finds its patches in place.
        ContextImpl.setOuterEnvInited();
        ContextImpl.setOuterFrameworkInited();

        JerkMonitor.getInstance().startJerkWatch2(this);

        // The other held instant-run names load once the frameworks are up.
        for (String patchName : instantRunManager.getPatchNames()) {
            // Skips names already loaded above, so no patch is loaded twice into the same loader.
            if (!preLoadPatchNames.contains(patchName)) {
                instantRunManager.loadPatch(patchName, getClassLoader());
            }
        }
    }
}
