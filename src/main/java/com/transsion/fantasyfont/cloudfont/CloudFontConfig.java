/*
 * Holds the library's process-wide static settings and runs single-font downloads. initialize must
 * be called first: it stores the application ID and context that getApplicationId, getPackageName
 * and getRegion depend on, and the check methods throw RuntimeException when either is missing.
 * downloadFonts loops over downloadFont. downloadFont checks four things for each file: that
 * external storage is mounted, that there is free space, that the target file does not already
 * exist, and that the URL is HTTP or HTTPS. Only then does it queue a request on the shared,
 * lazily obtained DownloadManager. The locale helpers map language codes to fallback font sets
 * using the arrays kept in CloudFontLoader.
 */
package com.transsion.fantasyfont.cloudfont;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.transsion.fantasyfont.fonts.util.RegionUtil;

/**
 * CloudFont configuration
 */
public class CloudFontConfig {
    /**
     * Shared across all download calls; obtained from DownloadManager.getInstance on the first
     * downloadFont that gets past the storage and existing-file checks.
     */
    private static DownloadManager downloader;

    // Set with an initialize
    private static String applicationId;
    /**
     * Set only by initialize, and only when it receives a non-null context; getPackageName and
     * getRegion read it.
     */
    private static Context applicationContext;

    /**
     * Default user ID returned by getUserId until setUserId replaces it.
     */
    private static String userId="coooie";
    /**
     * When non-null, getPackageName returns this instead of asking the application context.
     */
    private static String packageName;

    /**
     * Built once at class load from the external storage root and ends in a slash, so a file name
     * can be appended directly.
     */
    static final String cloudFontDir = Environment.getExternalStorageDirectory()
            + "/CloudFont/";

    /**
     * Puts File.separator on both sides of the nested download path, so this directory path also
     * ends in a separator.
     */
    static final String fontsDir =
            Environment.getExternalStorageDirectory()
                    + File.separator
                    + "MagicFonts/download/fonts"
                    + File.separator;

    /**
     * Stores the application ID even if it is null, while a null context leaves any previously
     * stored context in place. Keeping context.getApplicationContext() means the static field
     * holds the application-wide context rather than the caller's.
     */
    public static void initialize(Context context, String applicationId) {
        CloudFontConfig.applicationId = applicationId;
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

    /**
     * Returns the font-set names to try for a language code, or null when no rule matches. Latin
     * membership is tested first, so codes in both arrays, such as "en", get {"latin",
     * "latin1047"}. "ru" is only Cyrillic and gets {"latin1047", "ru"}, "zh" gets {"zh"}, and
     * anything else, such as "ja", returns null.
     */
    public static String [] getFallbackLocales(String locale) {
        String [] fallbacks = null;
        List<String> list = new ArrayList<>();
        Collections.addAll(list, CloudFontLoader.latinLocales);

        List<String> listCyrillic = new ArrayList<>();
        Collections.addAll(listCyrillic, CloudFontLoader.cyrillicLocales);

        if (list.contains(locale)) {
            fallbacks = new String[]{"latin", "latin1047"};
        } else if (listCyrillic.contains(locale)) {
            fallbacks = new String[]{"latin1047", locale};
        } else if ("zh".equals(locale)) {
            fallbacks = new String[]{locale};
        }
        return fallbacks;
    }

    private static void checkApplicationId() {
        if (applicationId == null) {
            throw new RuntimeException(
                    "sApplicationId is null. "
                            + "You must call CloudFont.initialize(context, applicationId) "
                            + "before using the CloudFont library.");
        }
    }

    private static void checkApplicationContext() {
        if (applicationContext == null) {
            throw new RuntimeException("sApplicationContext is null. "
                    + "You must call CloudFont.initialize(context, applicationId) "
                    + "before using the CloudFont library.");
        }
    }

    /**
     * Falls back to the application context's package name when no override is set, which throws
     * if initialize never supplied a context.
     */
    static String getPackageName() {
        if (packageName == null) {
            checkApplicationContext();
            return applicationContext.getPackageName();
        } else {
            return packageName;
        }
    }

    static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * 获取当前国家区域
     * @return String 区域信息
     */
    public static String getRegion() {
        // Prefers the SIM country from RegionUtil and uses the default locale's country only when
        // that is null or empty.
        return TextUtils.isEmpty(RegionUtil.getSimCountry(applicationContext)) ? getCountry() : RegionUtil.getSimCountry(applicationContext);
    }

    /**
     * Joins language and country with an underscore, so Chinese in Taiwan gives "zh_TW", then
     * checks the result against CloudFontLoader.specialLocales.
     */
    static boolean isSpecialLocale() {
        List<String> locales = new ArrayList<>();
        Collections.addAll(locales, CloudFontLoader.specialLocales);

        return locales.contains(getLanguage() + "_" + getCountry());
    }

    // Ensures initialize has been called and returns the Application ID.
    static String getApplicationId() {
        checkApplicationId();
        return applicationId;
    }

    static String getUserId() {
        return userId;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    /**
     * A null list throws. Otherwise each entry goes through downloadFont in order, so a null
     * element throws partway through, after the earlier files have been queued.
     */
    public static void downloadFonts(List<CloudFontFile> list, DownloadListener downloadListener) {
        if (list == null) {
            throw new RuntimeException("List<CloudFontFile> is null. "
                    + "You must call CloudFontQuery.create.getFontFiles(XXX) "
                    + "before using the CloudFont library.");
        } else {
            for (CloudFontFile cloudFontFile : list) {
                downloadFont(cloudFontFile, downloadListener);
            }

        }
    }

    /**
     * Returns without queuing and without notifying the listener when storage is not mounted,
     * space is short, the target already exists or the URL is not HTTP or HTTPS.
     */
    public static void downloadFont(CloudFontFile cloudFontFile, DownloadListener downloadListener) {
        if (cloudFontFile == null) {
            throw new RuntimeException("CloudFontFile must not be null.");
        }
        if (!isExternalStorageMounted()) {
            return;
        }

        // A null size skips the space check; a non-numeric size makes Float.parseFloat throw
        // NumberFormatException.
        if (cloudFontFile.getSize() != null && isNotEnoughSpace(cloudFontFile.getSize())) {
            return;
        }

        // The target is the sample file when one is set, else the main file; an existing target
        // means the font is already present.
        File file = cloudFontFile.getSubFile();
        if (file.exists()) {
            return;
        }

        if (downloader == null) {
            downloader = DownloadManager.getInstance();
        }

        // The sub URL takes precedence; the main URL is used only when the sub URL is null or
        // empty.
        String url = cloudFontFile.getSubURL();
        if (TextUtils.isEmpty(url)) {
            url = cloudFontFile.getURL();
        }

        Uri uri = Uri.parse(url);
        Log.v("tra_font", "syncWords url : " + uri.toString());
        String uriScheme = uri.getScheme();
        if (uriScheme == null || (!uriScheme.equals("http") && !uriScheme.equals("https"))) {
            CloudFontLog.error("Can only download HTTP/HTTPS URIs: " + uri);
            return;
        }

        DownloadRequest downloadRequest = new DownloadRequest(uri);
        // The request writes to the target path plus ".tmp", so a partial download never sits at
        // the path the exists check above tests.
        downloadRequest.setDestinationUri(Uri.parse(file.getAbsolutePath() + ".tmp"));
        downloadRequest.setPriority(DownloadRequest.Priority.IMMEDIATE);

        if (downloadListener != null) {
            downloadRequest.setDownloadListener(downloadListener);
        }
        downloader.enqueue(downloadRequest);
    }


    private static boolean isExternalStorageMounted() {
        return (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED));
    }

    /**
     * Multiplies the available block count by the block size to get bytes. An
     * IllegalArgumentException from StatFs yields 0, which makes isStorageLow return true and
     * makes isNotEnoughSpace reject any size of 1024 bytes or more.
     */
    private static long getAvailableStorage() {

        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                    .getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return 0;
        }
    }


    /**
     * 50 MiB, i.e. 52,428,800 bytes.
     */
    private static final long LOW_STORAGE_THRESHOLD = 1024L * 1024L * 50;

    public static boolean isStorageLow() {
        return (getAvailableStorage() < LOW_STORAGE_THRESHOLD);
    }

    /**
     * Treats the size string as bytes and compares whole kilobytes. For example, "2048000" becomes
     * 2000 KB, so that file is rejected when less than 2000 KB is available. Truncating both sides
     * lets a shortfall under 1 KB pass.
     */
    private static boolean isNotEnoughSpace(String fileSize) {
        float size = Float.parseFloat(fileSize) / 1024;
        return (long) size > getAvailableStorage() / 1024;
    }
}
