package com.company.project.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.company.project.model.ImgInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Folders of the app and JPEG files of bitmaps (photos, signatures, form snapshots).
 */
public class FileUtils {

    /** The app's folder on shared storage; form snapshots land here so the gallery finds them. */
    private static final String APP_DIR = "BeiDou";

    /**
     * @return the app's folder on shared storage, created if missing
     */
    public static String initPath() {
        // The root of shared storage; writing there needs the app's storage permission.
        return initPath(new File(Environment.getExternalStorageDirectory(), APP_DIR).getAbsolutePath());
    }

    /**
     * @return the folder, created (with its parents) if missing
     */
    public static String initPath(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            // The result of mkdirs is ignored; a folder that cannot be made shows up as a failed
            // write later.
            file.mkdirs();
        }
        return dir;
    }

    /**
     * @return the folder {@code subdir} in the app's external cache (the internal cache when
     * there is no external storage), created if missing
     */
    public static String getCacheDirectory(Context context, String subdir) {
        // getExternalCacheDir is null when shared storage is not mounted, hence the internal
        // fallback.
        File cache = context.getExternalCacheDir();
        if (cache == null) {
            cache = context.getCacheDir();
        }
        return initPath(new File(cache, subdir).getAbsolutePath());
    }

    /**
     * Writes the bitmap as {@code dir/name.jpg}, creating the folder.
     *
     * @return the file's path
     */
    public static String savePhoto(Bitmap bitmap, String dir, String name) throws IOException {
        File file = new File(initPath(dir), name + ".jpg");
        writeJpeg(bitmap, file);
        return file.getAbsolutePath();
    }

    /**
     * Writes the bitmap as {@code name.jpg} in the cache folder {@code subdir}.
     *
     * @return the file's path, or null when it could not be written
     */
    public static String saveBitmap(Context context, String subdir, Bitmap bitmap, String name) {
        try {
            // An existing file of the same name is overwritten.
            File file = new File(getCacheDirectory(context, subdir), name + ".jpg");
            writeJpeg(bitmap, file);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the bitmap under a time-stamped name in the cache folder {@code subdir}.
     *
     * @return an image holding the file's local path, or null when it could not be written
     */
    public static ImgInfo saveBitmap(Context context, String subdir, Bitmap bitmap) {
        // Millisecond stamp: two saves in the same millisecond share a name, and the later one
        // overwrites the earlier.
        String path = saveBitmap(context, subdir, bitmap, "IMG_" + System.currentTimeMillis());
        if (path == null) {
            return null;
        }
        ImgInfo imgInfo = new ImgInfo();
        imgInfo.setLocalPath(path);
        return imgInfo;
    }

    private static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // compress returns false when it cannot encode; this becomes an IOException so
            // saveBitmap gives null. Quality is 90 of 100.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("could not encode " + file);
            }
            out.flush();
        } finally {
            // Closed even when encoding fails, which leaves a partly written file behind.
            out.close();
        }
    }
}
