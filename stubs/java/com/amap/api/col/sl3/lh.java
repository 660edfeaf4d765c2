// Stand-in for an internal class of the AMap map SDK (com.amap.api.col.sl3), as UpdateTask calls it:
// no served AMap jar holds this package. The SDK is UpdateTask's host; these do its part of the work.
package com.amap.api.col.sl3;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Receives one module's download: chunks are appended to the download file, a failure deletes it,
 * and the finish installs it where lo looks for the module. The SDK may subclass it to follow
 * progress.
 */
public class lh {
    private final String url;
    private final File downloadFile;
    private final ln module;

    public lh(String url, File downloadFile, ln module) {
        this.url = url;
        this.downloadFile = downloadFile;
        this.module = module;
    }

    public String getURL() {
        return url;
    }

    /** A chunk arrived; progress is the number of bytes received so far. */
    public void a(byte[] data, long progress) {
        File dir = downloadFile.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(downloadFile, progress > data.length)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + downloadFile, e);
        }
    }

    /** The download failed: drop what came. */
    public void b() {
        downloadFile.delete();
    }

    /** The download finished: install the module. */
    public void a(Context c) {
        File target = lo.a(c, module);
        target.getParentFile().mkdirs();
        target.delete();
        if (!downloadFile.renameTo(target)) {
            throw new IllegalStateException("cannot install " + downloadFile + " as " + target);
        }
    }
}
