// Stand-in for an internal class of the AMap map SDK (com.amap.api.col.sl3), as UpdateTask calls it:
// no served AMap jar holds this package. The SDK is UpdateTask's host; these do its part of the work.
package com.amap.api.col.sl3;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

/** Runs a download on a worker thread and reports chunks, failure and finish to a listener. */
public class ma {
    private static final int CHUNK = 8 * 1024;

    private final md loader;

    /** What a download reports. */
    public interface a {
        void onDownload(byte[] data, long progress);

        void onException(Throwable t);

        void onFinish();

        void onStop();
    }

    public ma(md loader) {
        this.loader = loader;
    }

    /** Starts the download; the listener hears from the worker thread. */
    public void a(final a listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URLConnection conn = new URL(loader.getURL()).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    long progress = 0;
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buf = new byte[CHUNK];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            progress += n;
                            listener.onDownload(Arrays.copyOf(buf, n), progress);
                        }
                    }
                } catch (Throwable t) {
                    listener.onException(t);
                    return;
                }
                listener.onFinish();
            }
        }, "sl3-update").start();
    }
}
