package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.content.res.Resources;

/**
 * Whether the device shows a navigation bar, and its height, from the system's own resources.
 */
public class NavBarUtils {

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id != 0 && res.getBoolean(id);
    }

    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id == 0 ? 0 : res.getDimensionPixelSize(id);
    }
}
