package com.company.project.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.company.project.model.jimimodel.Point;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.List;
import java.util.Locale;

/**
 * App-wide helpers: coordinate text, the picture viewer's image loading, the jump back to login
 * and the centre of a fence polygon.
 */
public class AppUtils {

    /**
     * Longitude or latitude in degrees as text with six decimals (about 0.1 m).
     */
    public static String handleLngLat(double value) {
        // Locale.US keeps a point as the decimal separator whatever the device language; e.g.
        // 120.1234567 gives "120.123457".
        return String.format(Locale.US, "%.6f", value);
    }

    /**
     * Shows a remote or local image whole (the view is CENTER_INSIDE), cached in memory and on
     * disk, sampled down to the view's size.
     */
    public static void setCenterInsideImageShow(Context context, String path, ImageView imageView) {
        // RGB_565 takes 2 bytes per pixel and has no alpha. IN_SAMPLE_INT decodes at the view's
        // size reduced by a whole-number factor.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        String uri = path;
        if (path != null && path.startsWith("/")) {
            uri = ImageDownloader.Scheme.FILE.wrap(path);
        }
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }

    /**
     * Opens the login screen in a fresh task (the screens behind are cleared) and closes this one.
     */
    public static void toQuickLogin(Activity activity) {
        Intent intent = new Intent();
        // The target is given by name, so renaming or moving LoginActivity fails only at run time.
        intent.setClassName(activity, "com.company.project.activity.LoginActivity");
        // CLEAR_TASK takes effect only together with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Centre of a polygon given by its corners (AMap coordinates): the mean of the corners.
     */
    public static LatLng getTheAreaCenter(List<Point> points) {
        // This is the plain mean of the corners, not the area centroid: a repeated closing corner
        // counts twice, and an empty list gives NaN from 0/0.
        double lat = 0;
        double lng = 0;
        for (Point p : points) {
            lat += p.getLatGaode();
            lng += p.getLngGaode();
        }
        // e.g. corners (30,120), (30,121), (31,121), (31,120) give (30.5, 120.5).
        return new LatLng(lat / points.size(), lng / points.size());
    }
}
