/*
 * Checks the gates of UpdateTask.start() by calling it with different combinations of main and sub
 * configurations and seeing whether a download follows. updates() makes the call, uses the stale
 * marker from setUp to tell whether start() went past the gates, and only then waits on the
 * handler's latch, because a refused start gives no callback to wait for. Handler records the
 * progress values and whether the finish came, which the full-download test compares with the
 * 20000-byte served file. Every config comes from config(), whose SDK bounds are set relative to
 * the running SDK level.
 */
package com.amap.api.col.sl3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * UpdateTask (job 46): start() downloads and installs the offered module through the handler, and
 * only when every gate of shouldUpdate passes. A passing gate is seen at once: start() clears the
 * product's download directory (a stale file is put there first) before the download begins.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTaskTest {
    /**
     * The running API level, so a config range can be made to contain it exactly or to miss it by
     * one.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    private final Context context = RuntimeEnvironment.getApplication();
    private final jq app = new jq("3dmap", "8.0.0");
    private final ln module = new ln("AMapSDK_MAP", "8.0.1");
    private ld store;
    private File stale;
    private File served;

    /** Records what reaches the handler. */
    private class Handler extends lh {
        /**
         * The callbacks may arrive on another thread than the test's; the synchronized list and
         * the volatile flag let the test thread read what they recorded.
         */
        final List<Long> progress = Collections.synchronizedList(new ArrayList<Long>());
        /**
         * Released by whichever of b() or a(Context) comes first; finished tells the two apart
         * afterwards.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean finished;

        Handler() {
            // The part file lies in the same directory as the stale marker, both built from
            // store.a("3dmap").
            super(served.toURI().toString(), new File(store.a("3dmap"), "module.part"), module);
        }

        @Override
        public void a(byte[] data, long p) {
            super.a(data, p);
            // Recorded after super, so the last entry is what the full-download test compares with
            // the served size.
            progress.add(p);
        }

        @Override
        public void b() {
            super.b();
            done.countDown();
        }

        @Override
        public void a(Context c) {
            super.a(c);
            finished = true;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws IOException {
        store = new ld(new File(context.getCacheDir(), "sl3"));
        stale = new File(store.a("3dmap"), "stale");
        stale.getParentFile().mkdirs();
        // createNewFile returning true shows the marker is newly made, so its later absence can
        // only come from the start() call under test.
        assertTrue(stale.createNewFile());
        served = File.createTempFile("module", ".so");
        served.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(served)) {
            // Filling with a non-zero byte lets the byte comparison in the full-download test tell
            // copied content from an all-zero file of the same length.
            byte[] data = new byte[20000];
            Arrays.fill(data, (byte) 7);
            out.write(data);
        }
    }

    private lp config(String product, String version, String newVersion, int minSdk, int maxSdk, boolean anyNetwork, ln... modules) {
        // Argument order as lp takes it: product, current version, offered version, modules,
        // lowest SDK, highest SDK, and the flag that allows a non-Wi-Fi network.
        return new lp(product, version, newVersion, Arrays.asList(modules), minSdk, maxSdk, anyNetwork);
    }

    private lp main() {
        // Baseline the positive tests expect to pass: product and version match app, 8.0.1 is
        // offered with the module, the SDK range is exactly the running level, and any network is
        // allowed.
        return config("3dmap", "8.0.0", "8.0.1", SDK, SDK, true, module);
    }

    /** Runs start(); true when it went past the gates (then waits for the download to end). */
    private boolean updates(lp main, lp subA, lp subB) throws InterruptedException {
        Handler handler = new Handler();
        new UpdateTask(context, handler, app, main, subA, subB, store).start();
        // Checked as soon as start() returns, so this relies on start() removing the directory
        // before it hands the download off.
        boolean started = !stale.exists();
        if (started) {
            // A download that neither finishes nor fails within 10 s fails the test instead of
            // hanging it.
            assertTrue(handler.done.await(10, TimeUnit.SECONDS));
        }
        return started;
    }

    @Test
    public void startDownloadsTheModuleThroughTheHandlerAndInstallsIt() throws Exception {
        Handler handler = new Handler();
        new UpdateTask(context, handler, app, main(), null, null, store).start();
        assertTrue(handler.done.await(10, TimeUnit.SECONDS));

        assertTrue(handler.finished);
        // The last progress value must equal the whole 20000-byte file.
        assertEquals(Long.valueOf(20000), handler.progress.get(handler.progress.size() - 1));
        assertTrue(lo.b(context, module));
        // The file at the path lo.a gives must hold exactly the served bytes.
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(lo.a(context, module).toPath()));
    }

    @Test
    public void noConfigNoUpdate() throws Exception {
        assertFalse(updates(null, null, null));
    }

    @Test
    public void configForAnotherProductOrVersionIsRefused() throws Exception {
        // First call differs only in product name, second only in the app's current version (7.9.0
        // against 8.0.0).
        assertFalse(updates(config("2dmap", "8.0.0", "8.0.1", SDK, SDK, true, module), null, null));
        assertFalse(updates(config("3dmap", "7.9.0", "8.0.1", SDK, SDK, true, module), null, null));
    }

    @Test
    public void moduleAlreadyInstalledBlocksTheUpdate() throws Exception {
        // An empty file is put at the path lo.a gives for the module, the same path the
        // full-download test reads the installed copy from.
        File installed = lo.a(context, module);
        installed.getParentFile().mkdirs();
        assertTrue(installed.createNewFile());

        assertFalse(updates(main(), null, null));
    }

    @Test
    public void sdkLevelMustLieInTheConfigRange() throws Exception {
        // With SDK 28, for example: 29..33 and 23..27 both miss the level and are refused, while
        // 27..29 contains it and passes.
        assertFalse(updates(config("3dmap", "8.0.0", "8.0.1", SDK + 1, SDK + 5, true, module), null, null));
        assertFalse(updates(config("3dmap", "8.0.0", "8.0.1", SDK - 5, SDK - 1, true, module), null, null));
        assertTrue(updates(config("3dmap", "8.0.0", "8.0.1", SDK - 1, SDK + 1, true, module), null, null));
    }

    @Test
    public void subConfigsAllowOnlyANewerVersionAndNewerModules() throws Exception {
        // Sub-config whose offered version and module version are both 8.0.0, older than the main
        // offer; the last assertion shows such sub-configs let the update through.
        lp older = config("3dmap", "8.0.0", "8.0.0", SDK, SDK, true, new ln("AMapSDK_MAP", "8.0.0"));
        // The app is already at the offered version.
        lp sameAsApp = config("3dmap", "8.0.0", "8.0.0", SDK, SDK, true, module);
        assertFalse(updates(sameAsApp, older, older));
        // A sub-config already holds a newer version, or the same module version.
        lp newer = config("3dmap", "8.0.0", "8.0.2", SDK, SDK, true, new ln("AMapSDK_MAP", "8.0.2"));
        // A sub-config offering 8.0.2 already holds a newer version than main's 8.0.1, so the
        // update is refused.
        assertFalse(updates(main(), newer, older));
        lp sameModule = config("3dmap", "8.0.0", "8.0.1", SDK, SDK, true, new ln("AMapSDK_MAP", "8.0.1"));
        // A sub-config with the same module version 8.0.1 as main also blocks the update.
        assertFalse(updates(main(), older, sameModule));

        assertTrue(updates(main(), older, older));
    }

    @Test
    public void wifiOnlyConfigWaitsForWifi() throws Exception {
        lp wifiOnly = config("3dmap", "8.0.0", "8.0.1", SDK, SDK, false, module);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network is the active one, which the config with the network flag
        // false refuses.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(updates(wifiOnly, null, null));

        // Switching the active network to Wi-Fi lets the same config pass.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(updates(wifiOnly, null, null));
    }
}
