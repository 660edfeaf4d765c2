/*
 * Converts sp text sizes to whole pixels by the font-scaled density, rounded to nearest.
 */
package com.company.project.utils;

import android.content.Context;

/**
 * Unit conversions for drawn text.
 */
public class DensityUtil {

    public static int sp2px(Context context, float spValue) {
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }
}
