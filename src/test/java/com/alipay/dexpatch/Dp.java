package com.alipay.dexpatch;

import android.app.Application;

import com.alipay.dexpatch.patch.PatchInfo;
import com.alipay.dexpatch.patch.PatchInfoFactory;
import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.dexpatch.util.ThreadUtil;
import com.alipay.testutil.TestPatches;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Shared test helpers: patches in the shared format for the app the start created. */
final class Dp {
    /**
     * The client version every test patch targets. init with another version drops held patches.
     */
    static final String VERSION = "10.1.0";

    static Application app() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without trusting the test key, signed test patches would be refused.
        TestPatches.trustTestKey(app);
        return app;
    }

    /** A signed dex patch "name" for this client version; extra key/values are appended. */
    static File patch(String file, String name, String... extra) throws Exception {
        // Manifest keys and values in order: the patch name, creation time, target version, and
        // patch type keyed by the module name.
        List<String> kv = new ArrayList<>(Arrays.asList("Patch-Name", file, "Created-Time", TestPatches.created(),
                "Target-C-Version", VERSION, name + "-PatchType", "dexpatch"));
        kv.addAll(Arrays.asList(extra));
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), file);
        return TestPatches.sign(TestPatches.jar(out, kv.toArray(new String[0])));
    }

    /** A signed host patch "fix". */
    static File host(String file, String... extra) throws Exception {
        // Marks the fix patch as a host dex patch.
        List<String> kv = new ArrayList<>(Arrays.asList("fix-HostDex", "true"));
        kv.addAll(Arrays.asList(extra));
        return patch(file, "fix", kv.toArray(new String[0]));
    }

    static File[] held() {
        // listFiles returns null if the patch directory does not exist.
        return DPFileUtil.getPatchFileDir(RuntimeEnvironment.getApplication()).listFiles();
    }

    /** A fresh PatchInfo of the one held patch. */
    static PatchInfo heldInfo() {
        // Read again from the held file on each call, so changes written since are seen.
        return PatchInfoFactory.getPatchInfo(held()[0]);
    }

    /** Waits until every preparation submitted so far has finished. */
    static void drain() throws Exception {
        // Queues an empty task behind earlier ones and blocks until it has run.
        ThreadUtil.getPatchExecutor().submit(() -> { }).get();
    }
}
