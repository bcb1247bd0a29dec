package com.transsion.zepay.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

import com.transsion.mirabex.utils.PayUtils;

/** Status bar looks of the payment screens in night mode. */
public final class StatusBarUtils {
    private StatusBarUtils() {
    }

    /** dark: light icons on a dark bar. */
    public static void setDarkMode(Activity activity, boolean dark) {
        PayUtils.setLightStatusBar(activity.getWindow(), !dark);
        activity.getWindow().setStatusBarColor(dark ? Color.BLACK : Color.WHITE);
    }

    /** The screen's content runs under a transparent status bar. */
    public static void setImmersive(Activity activity) {
        setTransparent(activity, true);
        apply(activity);
    }

    /** The content starts below the status bar again. */
    public static void setDefaultMode(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
    }

    public static void setTransparent(Activity activity, boolean transparent) {
        Window window = activity.getWindow();
        window.setStatusBarColor(transparent ? Color.TRANSPARENT : Color.BLACK);
    }

    /** Lays the content out under the status bar. */
    public static void apply(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
