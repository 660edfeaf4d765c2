package com.company.project.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

/**
 * Pictures of views and image display through the app's ImageLoader.
 */
public class ImageUtil {

    /**
     * Draws the view, at its laid-out size, on a white background (the result is saved as JPEG,
     * which has no transparency).
     */
    public static Bitmap changeViewToBitmap(View view) {
        // The view must be laid out: a width or height of 0 makes createBitmap throw. ARGB_8888
        // takes 4 bytes per pixel; e.g. 1080x1920 is about 8 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filled first, so transparent parts of the view come out white.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Shows a remote image, cached in memory and on disk.
     */
    public static void setImageShow(Context context, String url, ImageView imageView) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    /**
     * Shows a local file with no caching, for files that are written again under the same name.
     */
    public static void setImageShowNoCache(Context context, String localPath, ImageView imageView) {
        // Nothing cached, so a file rewritten under the same path is read fresh on every display,
        // at the cost of decoding each time.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .build();
        String uri = localPath;
        // The loader needs the file scheme for an absolute path.
        if (localPath != null && localPath.startsWith("/")) {
            uri = ImageDownloader.Scheme.FILE.wrap(localPath);
        }
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }
}
