/*
 * Empties the app's internal cache folder depth first, so each subfolder is emptied before it is
 * deleted; the cache folder itself is kept.
 */
package com.company.project.utils;

import android.content.Context;

import java.io.File;

/**
 * Clearing the app's cached data.
 */
public class DataCleanManager {

    /**
     * Deletes everything in the app's internal cache folder (/data/data/package/cache).
     */
    public static void cleanInternalCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            // File.delete fails on a non-empty folder, which is why the recursive call comes
            // first; a failed delete is ignored and the walk goes on.
            file.delete();
        }
    }
}
