/*
 * Builds the list of fonts on the device for the current system language, held in one shared
 * instance. loadFonts starts a background AsyncTask. The task picks system and download
 * directories from the language, the country and the fallback locales. It scans them, or reads a
 * cached JSON font list in place of the download directories, and fills scannedFonts.
 * onPostExecute then copies that list into fonts and notifies each registered LoadListener. The
 * loading flag stops loadFonts from starting a second task while one is pending, and a change of
 * language clears the old list. cancelLoading ends the task, and listeners get onLoadCancelled
 * instead.
 */
package com.transsion.fantasyfont.fonts.fontfiles;

import android.Manifest;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.transsion.fantasyfont.cloudfont.CloudFontApi;
import com.transsion.fantasyfont.cloudfont.CloudFontConfig;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.fonts.permission.PermissionManager;
import com.transsion.fantasyfont.fonts.storage.StoragePaths;
import com.transsion.fantasyfont.fonts.storage.StorageUtil;
import com.transsion.fantasyfont.fonts.util.FileStore;
import com.transsion.fantasyfont.fonts.util.FontNameReader;
import com.transsion.fantasyfont.fonts.util.Sha256Util;
import com.transsion.fantasyfont.fonts.util.UserFontPrefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.List;

/**
 * 本地字体信息
 */
public class LocalFonts {

    /**
     * Shared instance, created by the first getInstance call.
     */
    private static LocalFonts instance;

    /**
     * True from the start of a task until onPostExecute, onCancelled or cancelLoading clears it;
     * while it is true, loadFonts starts no new task.
     */
    private boolean loading = false;

    private LoadTask loadTask;

    /**
     * Language code the fonts list was built for; null until the first task runs, and a different
     * current language makes loadFonts and doInBackground clear fonts.
     */
    private String language = null;

    private final ArrayList<LoadListener> listeners = new ArrayList<>();

    /**
     * List handed out by getFonts; filled only in onPostExecute and cleared when the language
     * changes.
     */
    private final ArrayList<CloudFontFile> fonts = new ArrayList<>();

    /**
     * Working list filled by the background scan; cleared at the start of each task and copied
     * into fonts when the task completes.
     */
    private final ArrayList<CloudFontFile> scannedFonts = new ArrayList<>();

    private LocalFonts() {}

    public static LocalFonts getInstance() {
        if (instance == null) {
            instance = new LocalFonts();
        }
        return instance;
    }

    public void addListener(LoadListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    public void removeListener(LoadListener listener) {
        if (listener != null)
            listeners.remove(listener);
    }

    public ArrayList<CloudFontFile> getFonts() {
        // Returns the list itself rather than a copy, and returns null, not an empty list, while
        // nothing is loaded.
        if (fonts.size() > 0) return fonts;
        return null;
    }


    public void loadFonts() {
        String currentLanguage = Locale.getDefault().getLanguage();
        // Example: the list was built for "en" and the device is now "fr", so the old entries are
        // dropped at once and getFonts returns null until the new scan ends.
        if (language == null || !language.equals(currentLanguage)) {
            fonts.clear();
        }
        if (!loading) {
            loading = true;
            loadTask = new LoadTask();
            loadTask.execute();
        }
    }

    /**
     * Clears loading at once so loadFonts can start a fresh task, which runs once the cancelled
     * one's scan has ended (tasks run one at a time). fonts keeps its previous contents because
     * onPostExecute will not run.
     */
    public void cancelLoading() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loading = false;
            loadTask = null;
        }
    }

    class LoadTask extends AsyncTask<String, String, String> {
        /**
         * Set when no user font path was stored at the start of the task; it enables the hash
         * check after the scan.
         */
        boolean needSaveFontToSP = false;
        @Override
        protected String doInBackground(String... params) {
            String initialFontPath = UserFontPrefs.peekInstance().getUserFontPath();
            needSaveFontToSP = initialFontPath == null || initialFontPath.isEmpty();
            scannedFonts.clear();
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            // Repeats the language check from loadFonts because the locale may change before the
            // task runs; the new language is recorded here, on the background thread.
            if (LocalFonts.this.language == null || !LocalFonts.this.language.equals(language))
                fonts.clear();
            LocalFonts.this.language = language;
            // A null result means there is no fallback list, so a single pair of directories is
            // built from the language alone.
            String[] fallbackLocales = CloudFontConfig.getFallbackLocales(language);

            String[] fontDirectories;
            String[] existingFontDirectories;
            if (fallbackLocales == null) {
                // Example: language "my" with country "ZG" gives the download folder
                // ".../MagicFonts/download/fonts/my_ZG" and the system folder
                // "/system/fonts/free/my_ZG"; any other country uses plain "my", as other
                // languages do.
                if (language.equals("my")) {
                    if (country.equals("ZG")) {
                        fontDirectories = new String[]{StoragePaths.externalRoot + "MagicFonts/download/fonts/" + language + "_" + country};
                        existingFontDirectories = new String[]{"/system/fonts/free/" + language + "_" + country};
                    } else {
                        fontDirectories = new String[]{StoragePaths.externalRoot + "MagicFonts/download/fonts/" + language};
                        existingFontDirectories = new String[]{"/system/fonts/free/" + language};
                    }
                } else {
                    fontDirectories = new String[]{StoragePaths.externalRoot + "MagicFonts/download/fonts/" + language};
                    existingFontDirectories = new String[]{"/system/fonts/free/" + language};
                }
            } else {
                // One download directory and one system directory for each fallback entry, in the
                // same order.
                fontDirectories = new String[fallbackLocales.length];
                existingFontDirectories = new String[fallbackLocales.length];

                for (int i = 0; i < fallbackLocales.length; i++) {
                    switch (fallbackLocales[i]) {
                        case "zh":
                            // For "zh" the folder name uses the device language: China's country
                            // code gives the bare language, and any other country adds "_" and the
                            // country code.
                            if (Locale.CHINA.getCountry().equals(country)) {
                                fontDirectories[i] = StoragePaths.externalRoot + "MagicFonts/download/fonts/" + language;
                                existingFontDirectories[i] = "/system/fonts/free/" + language;
                            } else {
                                fontDirectories[i] = StoragePaths.externalRoot + "MagicFonts/download/fonts/" + language + "_" + country;
                                existingFontDirectories[i] = "/system/fonts/free/" + language + "_" + country;
                            }
                            break;
                        case "latin":
                            fontDirectories[i] = StoragePaths.externalRoot + "MagicFonts/download/fonts/latin";
                            existingFontDirectories[i] = "/system/fonts/free/latin";
                            break;
                        case "latin1047":
                            fontDirectories[i] = StoragePaths.externalRoot + "MagicFonts/download/fonts/latin1047";
                            existingFontDirectories[i] = "/system/fonts/free/latin1047";
                            break;
                        // Any other fallback entry maps to the device language folder, so several
                        // entries can name the same path.
                        default:
                            fontDirectories[i] = StoragePaths.externalRoot + "MagicFonts/download/fonts/" + language;
                            existingFontDirectories[i] = "/system/fonts/free/" + language;
                    }
                }
            }

            // 先扫描系统预置字体目录，并将字体的相关信息添加到scannedFonts中
            for (String existingFontDirectory : existingFontDirectories) {
                File file = new File(existingFontDirectory);
                scanDirectory(file);
            }

            String json = null;
            // The cached JSON is read only with storage read permission; without it json stays
            // null and the download directories are scanned.
            if(PermissionManager.getInstance().hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)){
                String dir = StorageUtil.getFontDirectory(new CloudFontApi().resolveLocaleCode("current"))
                        + File.separator + "jsonCache1.txt";
                json = FileStore.getInstance().readFile(dir);
            }
            if (json != null) {// 如果缓存有，使用缓存的
                List<CloudFontFile> fontList = null;
                try {
                    // Only cached entries whose file exists are kept. Any exception falls back to
                    // a directory scan, and entries already added before the failure stay in
                    // scannedFonts.
                    fontList = new CloudFontApi().parseFontList(json);
                    for (CloudFontFile cloudFontFile : fontList) {
                        if (cloudFontFile.exists())
                            scannedFonts.add(cloudFontFile);
                    }
                } catch (Exception e) {
                    scanSdcardFonts(fontDirectories);
                    e.printStackTrace();
                }
            } else {// 缓存没有，使用sdcard的
                scanSdcardFonts(fontDirectories);
            }
            String userFontPath = UserFontPrefs.peekInstance().getUserFontPath();
            // Stores a default file name when none is set; userFontPath keeps the value it read
            // before this.
            if(TextUtils.isEmpty(userFontPath)){
                UserFontPrefs.peekInstance().setUserFontPath("Roboto-Regular.ttf");
            }

            // For each existing scanned font the hash is computed again; when it equals
            // userFontPath, that font's absolute path becomes the stored user font path. An
            // exception stops the loop for the fonts that remain.
            if (needSaveFontToSP) {
                try {
                    for (int i = 0; i < scannedFonts.size(); i++) {
                        CloudFontFile font = scannedFonts.get(i);
                        if (font != null && font.exists()) {
                            String sha256 = Sha256Util.computeFileSha256(font.getFile().getAbsolutePath());
                            font.setFontHash(sha256);
                            if (font.getFontHash().equals(userFontPath)) {
                                UserFontPrefs.peekInstance().setUserFontPath(font.getFile().getAbsolutePath());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        private void scanSdcardFonts(String[] fontDirectories) {
            for (String fontDirectory : fontDirectories) {
                File file = new File(fontDirectory);
                scanDirectory(file);
            }
        }

        /**
         * Runs on the main thread after a completed scan. It clears loading, replaces fonts with
         * scannedFonts and calls onLoaded on each listener in list order.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loading = false;
            fonts.clear();
            if (scannedFonts.size() > 0)
                fonts.addAll(scannedFonts);
            for (int i = 0; i < LocalFonts.this.listeners.size(); i++) {
                LoadListener listener = listeners.get(i);
                if (listener != null)
                    listener.onLoaded();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            loading = false;
            for (int i = 0; i < LocalFonts.this.listeners.size(); i++) {
                LoadListener listener = listeners.get(i);
                if (listener != null)
                    listener.onLoadCancelled();
            }
        }
    }

    /**
     * Walks the directory recursively. For each file whose name ends in ".ttf", with that exact
     * case, it adds a CloudFontFile with the name table's full name, the version, the size in
     * bytes, the current language, the file and its SHA-256 hash. A path that is not a directory,
     * or a directory that cannot be listed, adds nothing.
     */
    private void scanDirectory(File directory) {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        scanDirectory(file);
                    } else {
                        FontNameReader fontNameReader = new FontNameReader();
                        try {
                            if (file.getName().endsWith(".ttf")) {
                                fontNameReader.load(file.getAbsolutePath());
                                CloudFontFile font = new CloudFontFile();
                                String fullName = fontNameReader.getFullName();
                                if (fullName != null) {
                                    // Two specific full names are replaced by other display names;
                                    // any other name, and null, is kept as it is.
                                    if (fullName.equals("行云小萌妹")) {
                                        fullName = "萌妹体";
                                    }
                                    if (fullName.equals("行云仿宋")) {
                                        fullName = "仿宋体";
                                    }
                                }
                                font.setName(fullName);
                                font.setFileName(file.getName());
                                font.setVersion(fontNameReader.getVersion());
                                font.setSize(String.valueOf(file.length()));
                                font.setLocale(Locale.getDefault().getLanguage());
                                font.setFile(file);
                                // A font whose hash computation throws
                                // ArrayIndexOutOfBoundsException is left out; other runtime
                                // exceptions propagate out of the scan.
                                try {
                                    String sha256 = Sha256Util.computeFileSha256(font.getFile().getAbsolutePath());
                                    font.setFontHash(sha256);
                                    scannedFonts.add(font);
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            // A .ttf that cannot be read is left out. Scanning then continues.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Callbacks run on the main thread when a load completes or is cancelled.
     */
    public interface LoadListener {
        void onLoaded();

        void onLoadCancelled();
    }

}
