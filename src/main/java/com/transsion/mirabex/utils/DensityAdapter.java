/*
 * Rewrites the density fields of a Context's DisplayMetrics so that a fixed design size in dp
 * spans the recorded screen width or height, and can put them back. init must run first: it
 * records the display values once into a static DisplayConfig and keeps its scaled density in step
 * with font-size changes. adapt and adaptWidth compute new values from that record and write them
 * into the given context's metrics. applyMetrics and adaptBoth copy the recorded values back. All
 * state lives in the one static field, so every context is adapted from the same baseline.
 */
package com.transsion.mirabex.utils;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * 自定义适配类
 */
public final class DensityAdapter {

    /**
     * Baseline captured by the first init call. It is null until then, which makes applyMetrics a
     * no-op and makes the scale methods throw NullPointerException.
     */
    private static DisplayConfig displayConfig;

    /**
     * 初始化，记录初始的屏幕参数
     *
     * @param application application
     */
    public static void init(final Application application) {
        DisplayMetrics displayMetrics = application.getResources().getDisplayMetrics();
        // Only the first call records the baseline. Later calls skip this block but still register
        // another callback below.
        if (displayConfig == null) {
            displayConfig = new DisplayConfig();
            displayConfig.setWidthPixels(displayMetrics.widthPixels);
            displayConfig.setHeightPixels(displayMetrics.heightPixels);
            displayConfig.setDensity(displayMetrics.density);
            displayConfig.setDensityDpi(displayMetrics.densityDpi);
            displayConfig.setScaledDensity(displayMetrics.scaledDensity);
            displayConfig.setXdpi(displayMetrics.xdpi);
        }
        // registerComponentCallbacks exists on Application only from API 14, so older devices keep
        // the scaled density taken at init even after a font-size change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    // Only scaledDensity is refreshed, from the application's current metrics, so
                    // later scaleDensity calls use the new font-to-density ratio. The other
                    // recorded fields stay fixed.
                    if (newConfig != null && newConfig.fontScale > 0) {
                        displayConfig.setScaledDensity(application.getResources().getDisplayMetrics().scaledDensity);
                    }
                }

                @Override
                public void onLowMemory() {

                }
            });
        }
    }

    /**
     * 等比例放大屏幕的逻辑宽高，adapt based on the density（scale or fontScale）
     *
     * @param context    context
     * @param designSize 设计图的dp尺寸
     */
    public static void adaptWidth(Context context, float designSize) {
        adapt(context, designSize, 0, 0);
    }

    /**
     * 进行适配
     *
     * @param context    context
     * @param designSize 设计图dp像素值，例如设计图布局为整个手机屏幕，若320dp*568dp,则为width:320,height:568
     * @param forcing    以哪个维度为基准进行适配（0：以宽度为基准，1：以高度为基准，其他值：以宽度为基准）
     * @param attrs      根据scale或者xdpi进行适配（0根据scale，1根据xdpi）
     */
    public static void adapt(Context context, float designSize, int forcing, int attrs) {
        // Zero would divide by zero in both scale methods and give an infinite density, so it is
        // rejected up front.
        if (designSize == 0) {
            throw new UnsupportedOperationException("The designSize cannot be equal to 0");
        }
        // attrs values other than 0 and 1 leave the metrics untouched.
        if (attrs == 0) {
            scaleDensity(context, designSize, forcing);
        } else if (attrs == 1) {
            scaleXdpi(context, designSize, forcing);
        }
    }

    /**
     * 将density，densityDpi，scaledDensity和xdpi恢复为初始化时记录的值
     *
     * @param context context
     */
    public static void adaptBoth(Context context) {
        // Restores both groups: density, densityDpi and scaledDensity first, then xdpi.
        applyMetrics(context, 0);
        applyMetrics(context, 1);
    }

    /**
     * 恢复为初始化时记录的值
     *
     * @param context context
     * @param attrs   根据scale密度或者xdpi进行适配(0根据scale和scaleScaledDensity密度,1根据xdpi)
     */
    public static void applyMetrics(Context context, int attrs) {
        if (displayConfig == null) {
            return;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Each field is written only when it differs from the recorded value. densityDpi is kept
        // as a float in DisplayConfig and truncated back to int here.
        if (attrs == 0) {
            if (displayMetrics.density != displayConfig.getDensity()) {
                displayMetrics.density = displayConfig.getDensity();
            }
            if (displayMetrics.densityDpi != displayConfig.getDensityDpi()) {
                displayMetrics.densityDpi = (int) displayConfig.getDensityDpi();
            }
            if (displayMetrics.scaledDensity != displayConfig.getScaledDensity()) {
                displayMetrics.scaledDensity = displayConfig.getScaledDensity();
            }
        } else if (attrs == 1) {
            if (displayMetrics.xdpi != displayConfig.getXdpi()) {
                displayMetrics.xdpi = displayConfig.getXdpi();
            }
        }
    }

    /**
     * use the methods of adaptive， adjust the density
     *
     * @param context    context
     * @param designSize 设计图的dp尺寸
     * @param forcing    以哪个维度为基准进行适配
     */
    private static void scaleDensity(Context context, float designSize, int forcing) {
        float targetDensity;
        // Uses the pixel size recorded at init, not the current one. Example: 1080 px wide and
        // designSize 360 give density 3.0. forcing values other than 1 fall back to width.
        if (forcing == 0) {
            targetDensity = displayConfig.getWidthPixels() * 1.0f / designSize;
        } else if (forcing == 1) {
            targetDensity = displayConfig.getHeightPixels() * 1.0f / designSize;
        } else {
            targetDensity = displayConfig.getWidthPixels() * 1.0f / designSize;
        }

        // DENSITY_DEFAULT is 160, so density 3.0 gives densityDpi 480. The cast truncates, so 2.99
        // × 160 = 478.4 becomes 478.
        int targetDensityDpi = (int) (targetDensity * DisplayMetrics.DENSITY_DEFAULT);
        // Keeps the recorded font scale. If init recorded scaledDensity 3.3 with density 2.75
        // (ratio 1.2), a new density 3.0 gives scaledDensity 3.6.
        float targetScaledDensity = targetDensity * (displayConfig.getScaledDensity() / displayConfig.getDensity());

        // The metrics object from the context's Resources is modified in place rather than
        // replaced.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        displayMetrics.density = targetDensity;
        displayMetrics.densityDpi = targetDensityDpi;
        displayMetrics.scaledDensity = targetScaledDensity;
    }

    /**
     * use the methods of adaptive，adjust the xdpi
     *
     * @param context    context
     * @param designSize 设计图的dp尺寸
     * @param forcing    以哪个维度为基准进行适配
     */
    private static void scaleXdpi(Context context, float designSize, int forcing) {
        float targetXdpi;
        if (forcing == 0) {
            // Computes 72 times the recorded pixel size over the design size, so 1080 px and
            // designSize 360 give xdpi 216. The product is integer math before the float division.
            targetXdpi = (displayConfig.getWidthPixels() * 72 / designSize);
        } else if (forcing == 1) {
            targetXdpi = (displayConfig.getHeightPixels() * 72 / designSize);
        } else {
            targetXdpi = (displayConfig.getWidthPixels() * 72 / designSize);
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        displayMetrics.xdpi = targetXdpi;
    }

    /**
     * Plain holder for the values init reads from DisplayMetrics. densityDpi is stored as a float
     * although DisplayMetrics keeps it as an int.
     */
    public static class DisplayConfig {
        private int widthPixels;
        private int heightPixels;
        private float density;
        private float densityDpi;
        private float scaledDensity;
        private float xdpi;

        public int getWidthPixels() {
            return widthPixels;
        }

        public void setWidthPixels(int widthPixels) {
            this.widthPixels = widthPixels;
        }

        public int getHeightPixels() {
            return heightPixels;
        }

        public void setHeightPixels(int heightPixels) {
            this.heightPixels = heightPixels;
        }

        public float getDensity() {
            return density;
        }

        public void setDensity(float density) {
            this.density = density;
        }

        public float getDensityDpi() {
            return densityDpi;
        }

        public void setDensityDpi(float densityDpi) {
            this.densityDpi = densityDpi;
        }

        public float getScaledDensity() {
            return scaledDensity;
        }

        public void setScaledDensity(float scaledDensity) {
            this.scaledDensity = scaledDensity;
        }

        public float getXdpi() {
            return xdpi;
        }

        public void setXdpi(float xdpi) {
            this.xdpi = xdpi;
        }
    }
}
