/*
 * Both methods set bits in the same decor system-UI visibility, adding or clearing only their own
 * flags so each keeps the other's.
 */
package com.transsion.fantasyfont.fonts.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Lets the content draw under a transparent status bar, and darkens the status bar's icons for a
 * light background.
 */
public class StatusBarHelper {

    public static void setTranslucent(Activity activity, boolean translucent) {
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        // LAYOUT_FULLSCREEN lets the content extend under the status bar, and LAYOUT_STABLE keeps
        // the insets it is given steady.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decor.setSystemUiVisibility(translucent ? decor.getSystemUiVisibility() | flags
                : decor.getSystemUiVisibility() & ~flags);
        // The window must draw the system bar backgrounds for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(translucent ? Color.TRANSPARENT : Color.BLACK);
    }

    public static void setLightMode(Activity activity, boolean light) {
        View decor = activity.getWindow().getDecorView();
        int flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light flag makes the status bar's icons dark.
        decor.setSystemUiVisibility(light ? decor.getSystemUiVisibility() | flag
                : decor.getSystemUiVisibility() & ~flag);
    }
}
