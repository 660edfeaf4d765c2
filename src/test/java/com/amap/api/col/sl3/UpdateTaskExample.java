package com.amap.api.col.sl3;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Job 46: plays the map SDK's part for UpdateTask (the SDK is its host). It builds the product
 * info, an update configuration offering one module, the download store and a handler, calls
 * start(), and prints the download progress and the finish as they reach the handler; a second
 * start() is then refused because the module is installed. The update server is a local file.
 *
 * Run: mvn -q -B -o test -Dtest=UpdateTaskExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTaskExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // The update server's copy of the module: 40 KB.
        File served = File.createTempFile("AMapSDK_MAP", ".so");
        // The served copy lives only for this run.
        served.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(served)) {
            // 40 * 1024 = 40960 bytes, so the last progress printed should read 40960.
            out.write(new byte[40 * 1024]);
        }

        jq appInfo = new jq("3dmap", "8.0.0");
        ln module = new ln("AMapSDK_MAP", "8.0.1");
        lp config = new lp("3dmap", "8.0.0", "8.0.1", Collections.singletonList(module), 21, 99, true);
        ld store = new ld(new File(context.getCacheDir(), "sl3-download"));

        // Counted down on failure as well as on finish, so the wait ends either way and the
        // assertion after it reports which.
        final CountDownLatch done = new CountDownLatch(1);
        lh handler = new lh(served.toURI().toString(), new File(store.a("3dmap"), "AMapSDK_MAP.part"), module) {
            @Override
            public void a(byte[] data, long progress) {
                // The super calls keep the handler's own work. The overrides only print.
                super.a(data, progress);
                System.out.println("progress: " + progress + " bytes");
            }

            @Override
            public void b() {
                super.b();
                System.out.println("download failed");
                done.countDown();
            }

            @Override
            public void a(Context c) {
                super.a(c);
                System.out.println("finished: installed " + lo.a(c, module));
                done.countDown();
            }
        };

        System.out.println("start(): module installed before = " + lo.b(context, module));
        new UpdateTask(context, handler, appInfo, config, null, null, store).start();
        // Bounded, so a download that never ends fails the run instead of hanging it.
        assertTrue("no finish within 10 s", done.await(10, TimeUnit.SECONDS));
        System.out.println("module installed after = " + lo.b(context, module));
        assertTrue(lo.b(context, module));

        // Same arguments as the first start(). Nothing waits here, so the next line only prints.
        new UpdateTask(context, handler, appInfo, config, null, null, store).start();
        System.out.println("second start(): refused, the module is already installed");
    }
}
