package com.alipay.hotpatch;

import android.content.Context;
import android.content.SharedPreferences;

import com.alipay.android.phone.mobilecommon.dynamicrelease.aidl.DynamicReleaseEntity;
import com.alipay.testutil.TestPatches;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** Patches and readers shared by the hot patch tests; the test plays the release service. */
final class HotpatchFixture {
    private HotpatchFixture() {
    }

    /** A patch in the app's cache dir with one name of the given type, for client 10.1.0. */
    static String patch(Context app, String file, String name, String type, String configs,
                        boolean signed) throws Exception {
        File jar = TestPatches.jar(new File(app.getCacheDir(), file), "Patch-Name", file,
                "Created-Time", TestPatches.created(), "From-File", "bundle," + file,
                "Target-C-Version", "10.1.0", name + "-PatchType", type, name + "-Configs", configs,
                name + "-HostDex", "true");
        return (signed ? TestPatches.sign(jar) : jar).getPath();
    }

    static List<DynamicReleaseEntity> release(String version, String issueDesc, String path) {
        // The same version string fills all three version arguments of the entity.
        return Collections.singletonList(
                new DynamicReleaseEntity(version, version, version, null, issueDesc, path));
    }

    /** The monitor record ("DynamicRelease"), KillProcess state, and results the service got. */
    static SharedPreferences record(Context app) {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences("DynamicRelease", 0);
    }

    static SharedPreferences kill(Context app) {
        return app.getSharedPreferences("KillProcess", 0);
    }

    static String inForce(Context app) {
        return app.getSharedPreferences("DynamicReleaseResult", 0).getString("HOTPATCH", null);
    }

    static File apatch(Context app, String file) {
        // An empty file name gives the apatch directory itself.
        return new File(app.getFilesDir(), "apatch/" + file);
    }

    /** Whether a behaviour log record with these stages was written. */
    static boolean logged(String stages) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DynamicReleaseBehave")) {
            // The trailing comma stops "Start|Success" from matching a longer stage list that
            // begins the same way.
            if (item.msg.contains("stages=" + stages + ",")) {
                return true;
            }
        }
        return false;
    }
}
