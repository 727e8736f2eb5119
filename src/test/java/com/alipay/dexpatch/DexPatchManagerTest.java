/*
 * Robolectric tests of DexPatchManager's rules, run against the manager the start set up. They
 * cover which patch files addPatch takes or refuses and what it removes when a newer one comes,
 * and what cleanPatches deletes. They also cover which held patches ensureInit keeps on a later
 * start and which processes triggerKillPureProcesses ends. Each test builds its patches with Dp
 * and checks the files in the patch directory and the keys in the preferences.
 */
package com.alipay.dexpatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.alipay.dexpatch.compat.ContextImpl;
import com.alipay.dexpatch.patch.PatchInfoFactory;
import com.alipay.dexpatch.util.DPFileUtil;
import com.alipay.dexpatch.util.ToolsUtil;
import com.alipay.testutil.TestPatches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

/** DexPatchManager's rules, from the manager the start created. */
@RunWith(RobolectricTestRunner.class)
public class DexPatchManagerTest {

    /**
     * The directory where the manager keeps the patch files it holds.
     */
    private static File patchDir(Context app) {
        return DPFileUtil.getPatchFileDir(app);
    }

    @Test
    public void addPatchAcceptsOnlySignedNewerPatchesForThisVersion() throws Exception {
        Application app = Dp.app();
        DexPatchManager m = DexPatchManager.getInstance();
        assertTrue(m.isSupported());
        File older = Dp.host("old.jar");
        File current = Dp.host("cur.jar");
        // Has this version and the dexpatch type, but is never signed.
        File unsigned = TestPatches.jar(new File(app.getCacheDir(), "u.jar"), "Created-Time", TestPatches.created(),
                "Target-C-Version", Dp.VERSION, "fix-PatchType", "dexpatch");
        // Signed, but targets client version 9.9.9 instead of VERSION.
        File otherVersion = TestPatches.sign(TestPatches.jar(new File(app.getCacheDir(), "v.jar"), "Created-Time",
                TestPatches.created(), "Target-C-Version", "9.9.9", "fix-PatchType", "dexpatch"));
        // Typed andfix, not dexpatch.
        File andfix = TestPatches.jar(new File(app.getCacheDir(), "a.jar"), "Created-Time", TestPatches.created(),
                "fix-PatchType", "andfix");

        // containDexPatch looks only at the type, so the unsigned file counts; the andfix file and
        // a missing path do not.
        assertTrue(m.containDexPatch(unsigned.getPath()));
        assertFalse(m.containDexPatch(andfix.getPath()));
        assertFalse(m.containDexPatch(new File(app.getCacheDir(), "missing.jar").getPath()));

        assertFalse(m.addPatch(unsigned.getPath(), true));
        assertFalse(m.addPatch(otherVersion.getPath(), true));
        // Neither refused patch leaves a file behind.
        assertEquals(0, Dp.held().length);

        assertTrue(m.addPatch(current.getPath(), true));
        File currentHeld = Dp.held()[0];
        // older was built before current, so it is not newer than the held patch and is refused
        // without touching it.
        assertFalse(m.addPatch(older.getPath(), true));
        assertArrayEquals(new File[]{currentHeld}, Dp.held());

        // a newer patch eliminates the held one: file, fingerprint and workspace go
        File workspace = new File(Dp.heldInfo().getModuleWorkspacePath("host"));
        assertTrue(workspace.isDirectory());
        assertTrue(m.addPatch(Dp.host("new.jar").getPath(), true));
        assertEquals(1, Dp.held().length);
        assertFalse(currentHeld.exists());
        assertFalse(workspace.exists());
        assertFalse(DPFileUtil.getDPSharedPreferences(app).contains(currentHeld.getName() + "_md5"));
    }

    @Test
    public void cleanPatchesKeepsKeepPathAndAllRemovesEverything() throws Exception {
        Application app = Dp.app();
        DexPatchManager m = DexPatchManager.getInstance();
        assertTrue(m.addPatch(Dp.host("p.jar").getPath(), true));
        File held = Dp.held()[0];
        File stray = new File(patchDir(app), "stray.jar");
        File keep = new File(patchDir(app), "keep.jar");
        // Two copies of the held patch under names the manager has no record of.
        DPFileUtil.copyFileUsingStream(held, stray);
        DPFileUtil.copyFileUsingStream(held, keep);

        // Removes files the manager does not hold, except the path passed to keep.
        m.cleanPatches(false, false, keep.getPath());
        assertFalse(stray.exists());
        assertTrue(keep.exists());
        assertTrue(held.exists());

        // With the second flag true even the held patch goes, along with its fingerprint entry.
        m.cleanPatches(false, true);
        assertFalse(held.exists());
        assertFalse(DPFileUtil.getDPSharedPreferences(app).contains(held.getName() + "_md5"));
    }

    @Test
    public void ensureInitReadsBackOnlyIntactPatchesOfThisVersion() throws Exception {
        Application app = Dp.app();
        DexPatchManager m = DexPatchManager.getInstance();
        assertTrue(m.addPatch(Dp.host("p.jar").getPath(), true));
        File held = Dp.held()[0];
        File recorded = new File(app.getFilesDir(), "recorded.jar");
        new FileOutputStream(recorded).close();
        // An empty file recorded for deletion, to be handled on the next start.
        ToolsUtil.getInstance().recordPatchFileToDelete(app, recorded);

        // next start: the held patch is kept, the recorded file is deleted and its record done
        m.init(app, new ContextImpl(), Dp.VERSION, false);
        m.ensureInit();
        // Called twice; the checks below must hold after the repeat as well.
        m.ensureInit();
        assertTrue(held.exists());
        assertFalse(recorded.exists());
        assertTrue(ToolsUtil.getInstance().getPatchFilesToDelete(app).isEmpty());

        // another client version drops it
        m.init(app, new ContextImpl(), "10.2.0", false);
        m.ensureInit();
        assertFalse(held.exists());

        // a file whose fingerprint does not match is dropped
        m.init(app, new ContextImpl(), Dp.VERSION, false);
        assertTrue(m.addPatch(Dp.host("q.jar").getPath(), true));
        File tampered = Dp.held()[0];
        // One appended byte, so the file no longer matches its stored fingerprint.
        try (FileOutputStream out = new FileOutputStream(tampered, true)) {
            out.write(1);
        }
        m.init(app, new ContextImpl(), Dp.VERSION, false);
        m.ensureInit();
        assertFalse(tampered.exists());
    }

    @Test
    public void triggerKillPureProcessesKillsListedPureProcessesOfTheAppUidOnly() throws Exception {
        Application app = Dp.app();
        String pkg = app.getPackageName();
        // The patch lists the :push, :lite1 and :main processes of this package.
        File src = Dp.host("p.jar", "fix-RProcesses", pkg + ":push," + pkg + ":lite1," + pkg + ":main");
        int uid = Process.myUid();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // :push is listed and shares the app's uid, :lite1 is listed under another uid, :tools is
        // not listed, and :main is listed with the app's uid.
        shadowOf(am).setProcesses(Arrays.asList(proc(pkg + ":push", 101, uid), proc(pkg + ":lite1", 102, uid + 1),
                proc(pkg + ":tools", 103, uid), proc(pkg + ":main", 104, uid)));

        DexPatchManager.getInstance().triggerKillPureProcesses(
                Collections.singletonList(PatchInfoFactory.getPatchInfo(src)), true);
        // Only 101 dies: another uid, an unlisted name or being the :main process each keeps a
        // process alive.
        assertTrue(ShadowProcess.wasKilled(101));
        assertFalse(ShadowProcess.wasKilled(102));
        assertFalse(ShadowProcess.wasKilled(103));
        assertFalse(ShadowProcess.wasKilled(104));

        // without killNow a patch is still in use here: the app is asked to restart instead
        SharedPreferences kill = app.getSharedPreferences("KillProcess", 0);
        // Emptied so that any needRestart seen below comes from this call.
        kill.edit().clear().commit();
        DexPatchManager.getInstance().triggerKillPureProcesses(
                Collections.singletonList(PatchInfoFactory.getPatchInfo(src)), false);
        assertTrue(kill.getBoolean("needRestart", false));
    }

    private static ActivityManager.RunningAppProcessInfo proc(String name, int pid, int uid) {
        // The uid is set after construction, since this constructor takes none.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, null);
        info.uid = uid;
        return info;
    }
}
