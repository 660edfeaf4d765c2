package com.company.project.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Screen size and measure specs for popups.
 */
public class CommonUtils {

    /**
     * @return the screen's width (x) and height (y) in pixels
     */
    public static Point getScreenMetrics(Context context) {
        // In pixels, for the current orientation.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Measure spec for a popup's content from its width or height: WRAP_CONTENT measures
     * unbounded, anything else exactly.
     */
    public static int makeDropDownMeasureSpec(int measureSpec) {
        int mode;
        if (measureSpec == ViewGroup.LayoutParams.WRAP_CONTENT) {
            mode = View.MeasureSpec.UNSPECIFIED;
        } else {
            mode = View.MeasureSpec.EXACTLY;
        }
        // The size is passed through; with WRAP_CONTENT the mode is UNSPECIFIED, so the size bits
        // are ignored.
        return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(measureSpec), mode);
    }
}
