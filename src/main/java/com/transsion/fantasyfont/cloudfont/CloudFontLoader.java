/*
 * Fetches the font list for a locale on a background thread and delivers it through a
 * FontListCallback, choosing between the network and a cached JSON file. findFonts validates its
 * arguments synchronously, resolves the locale to a code and reads the cache file under that
 * code's font directory. It then picks one of three strategies, depending on the storage level and
 * whether the cache was readable. The class also holds the locale arrays that CloudFontConfig uses
 * for fallback and special-locale checks.
 */
package com.transsion.fantasyfont.cloudfont;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONException;

import com.transsion.fantasyfont.fonts.storage.StorageUtil;
import com.transsion.fantasyfont.fonts.util.FileStore;
import com.transsion.fantasyfont.fonts.util.StorageChecker;

public class CloudFontLoader {

    /**
     * Matched against language_country strings by CloudFontConfig.isSpecialLocale.
     */
    public static final String[] specialLocales = {"zh_TW", "zh_HK", "my_ZG"};

    /**
     * Checked before cyrillicLocales in getFallbackLocales, so codes listed in both arrays resolve
     * as Latin.
     */
    static final String[] latinLocales = {"om", "en", "in", "ms", "cs", "de", "es", "tl", "fr", "it", "hu", "nl", "pt", "ro", "vi", "tr", "fil"};

    static final String[] cyrillicLocales = {"ru", "uk", "be", "bg", "sr", "el", "om", "en", "in", "ms", "cs", "de", "es", "tl", "fr",
            "it", "hu", "nl", "pt", "ro", "vi", "tr", "fil", "lv", "sw"};

    /**
     * Created lazily by getInstance and reused on every later call.
     */
    private static CloudFontLoader instance;

    /**
     * Does the network fetch and the JSON parsing for findFonts.
     */
    private final CloudFontApi query = new CloudFontApi();

    private final FileStore fontStore = FileStore.getInstance();

    private CloudFontLoader() {
    }

    public static CloudFontLoader getInstance() {
        if (null == instance) {
            instance = new CloudFontLoader();
        }
        return instance;
    }

    /**
     * Throws IllegalArgumentException synchronously for a null or empty locale or a null callback.
     * Otherwise it returns at once, and the callback later runs on a pool thread with either a
     * list and null, or null and the exception.
     */
    public void findFonts(final Context context, final String locale, final FontListCallback cb) {
        checkArgument("locale", locale);
        checkCallback(cb);
        String code = query.resolveLocaleCode(locale);
        // The cache file name is fixed, so every locale that resolves to the same code shares one
        // cache file.
        final String cache = StorageUtil.getFontDirectory(code) + File.separator + "jsonCache1.txt";
        final String jsonStr = fontStore.readFile(cache);
        Log.i("tra_font", "cache : " + jsonStr);
        // With storage low the cache is ignored, and only the network result, or its IOException
        // or JSONException, is reported.
        if (StorageChecker.getInstance().isStorageLow()) {
            // Each call creates a new cached thread pool for its single task.
            Executors.newCachedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<CloudFontFile> files = query.loadFontList(context, locale);
                        cb.onResult(files, null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        cb.onResult(null, e);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cb.onResult(null, e);
                    }
                }
            });
            return;
        }

        // With a cache, the network is tried first. A null result or any exception falls back to
        // parsing the cached JSON, and only a failure of that parse reaches the callback as an
        // error.
        if (null != jsonStr) {
            Executors.newCachedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<CloudFontFile> files = query.loadFontList(context, locale);
                        if (null == files) {
                            List<CloudFontFile> fonts = query.parseFontList(jsonStr);
                            cb.onResult(fonts, null);
                        } else {
                            cb.onResult(files, null);
                        }
                    } catch (Exception e1) {
                        try {
                            List<CloudFontFile> files = query.parseFontList(jsonStr);
                            cb.onResult(files, null);
                        } catch (IOException e2) {
                            e2.printStackTrace();
                            cb.onResult(null, e2);
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                            cb.onResult(null, e2);
                        }
                    }
                }
            });
        } else {
            // With no cache the network is the only source, and a null list from loadFontList is
            // passed on as a result with no error.
            Executors.newCachedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<CloudFontFile> files = query.loadFontList(context, locale);
                        cb.onResult(files, null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        cb.onResult(null, e);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cb.onResult(null, e);
                    }
                }
            });
        }
    }

    /**
     * Throws an exception if callback is null.
     */
    private void checkCallback(FontListCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Arguments(FindCallback2) must not be null.");
        }
    }

    /**
     * Throws an exception if an argument is null or empty string.
     */
    private void checkArgument(String name, String value) {
        if (value == null) {
            throw new IllegalArgumentException("Arguments(" + name + ") must not be null.");
        }
        // Only the exact empty string is rejected; a whitespace-only value passes.
        if ("".equals(value)) {
            throw new IllegalArgumentException("Arguments(" + name + ") must not be \"\".");
        }
    }
}
