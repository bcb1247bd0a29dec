/*
 * Converts dp to whole pixels using the display density and reads the screen width.
 */
package com.transsion.fantasyfont.fonts.util;

import android.content.Context;

/**
 * dp to pixels, and the screen's width in pixels.
 */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        // At density 2.625, 4dp is 10.5, which Math.round makes 11px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
