package com.transsion.fantasyfont.fonts.ui;

import android.graphics.Bitmap;

/**
 * Blur of the one-key preview's card background: the bitmap is scaled down to a quarter, then
 * each channel is convolved with the stack blur's triangle kernel (weights radius+1-|d|) along
 * the rows and then the columns, edges clamped.
 */
public class StackBlur {
    private static final int DOWNSCALE = 4;

    public static Bitmap downscaleAndBlur(Bitmap source, int radius) {
        int width = Math.max(1, source.getWidth() / DOWNSCALE);
        int height = Math.max(1, source.getHeight() / DOWNSCALE);
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true)
                .copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] rows = new int[pixels.length];
        blur(pixels, rows, width, height, 1, width, radius);
        blur(rows, pixels, height, width, width, 1, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** One pass: lines of {@code length} pixels {@code step} apart, {@code lines} of them {@code stride} apart. */
    private static void blur(int[] in, int[] out, int length, int lines, int step, int stride, int radius) {
        for (int line = 0; line < lines; line++) {
            int base = line * stride;
            for (int i = 0; i < length; i++) {
                long a = 0, r = 0, g = 0, b = 0, total = 0;
                for (int d = -radius; d <= radius; d++) {
                    int weight = radius + 1 - Math.abs(d);
                    int p = in[base + Math.min(length - 1, Math.max(0, i + d)) * step];
                    a += (long) (p >>> 24) * weight;
                    r += (long) ((p >> 16) & 0xff) * weight;
                    g += (long) ((p >> 8) & 0xff) * weight;
                    b += (long) (p & 0xff) * weight;
                    total += weight;
                }
                out[base + i * step] = (int) (a / total) << 24 | (int) (r / total) << 16
                        | (int) (g / total) << 8 | (int) (b / total);
            }
        }
    }
}
