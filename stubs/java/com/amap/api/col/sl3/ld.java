// Stand-in for an internal class of the AMap map SDK (com.amap.api.col.sl3), as UpdateTask calls it:
// no served AMap jar holds this package. The SDK is UpdateTask's host; these do its part of the work.
package com.amap.api.col.sl3;

import java.io.File;

/** The SDK's download storage: one directory per key under a root. */
public class ld {
    private final File root;

    public ld(File root) {
        this.root = root;
    }

    /** The directory path for the key. */
    public String a(String key) {
        return new File(root, key).getPath();
    }

    /** Deletes the file or directory (with all it holds) at the path. */
    public static void d(String path) {
        if (path != null) {
            delete(new File(path));
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }
}
