package com.transsion.fantasyfont.fonts.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

/**
 * The font in use (the system's default typeface) by file name, and small file checks. Before any
 * font is applied the default is the system's Roboto-Regular.ttf.
 */
public class DefaultFontHelper {
    private static final String DEFAULT_FONT = "Roboto-Regular.ttf";

    /** The path of the font in use, or the default font's name before any font is applied. */
    public static String getDefaultFont(Context context) {
        String path = UserFontPrefs.getInstance(context).getUserFontPath();
        return TextUtils.isEmpty(path) ? DEFAULT_FONT : path;
    }

    /** The file name of the font in use, e.g. "Roboto-Regular.ttf". */
    public static String getDefaultFontName() {
        UserFontPrefs prefs = UserFontPrefs.peekInstance();
        String path = prefs == null ? null : prefs.getUserFontPath();
        return TextUtils.isEmpty(path) ? DEFAULT_FONT : new File(path).getName();
    }

    public static String getCurrentFontName() {
        return getDefaultFontName();
    }

    public static String getFontNameFromFile(File file) {
        return file.getName();
    }

    public static boolean isFontFile(String path) {
        if (path == null) {
            return false;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith(".ttf") || lower.endsWith(".otf") || lower.endsWith(".ttc");
    }

    public static boolean isFontPathValid(String path) {
        return isFontFile(path) && new File(path).isFile();
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
