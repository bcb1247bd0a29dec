/*
 * Scans the system free-font folders chosen by the default locale for .ttf files and matches cloud
 * font names against them. listFontFiles must run first: it refills the shared name list and
 * name-to-file map that hasFont and findFontFile read, and both report a miss while the list is
 * empty. Both matchers take an api name from the remote name, which is the part before the first
 * dash or dot with text up to the first underscore removed. They also take a style name from the
 * third dash field, then test file names by substring.
 */
package com.transsion.fantasyfont.fonts.util;

import android.util.Log;

import com.transsion.fantasyfont.cloudfont.CloudFontConfig;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FontFileFinder {

    private static FontFileFinder instance;

    private final List<String> fontFileNames = new ArrayList<>();

    /** Each scanned name's file; of equal names in different folders, the last scanned. */
    private final Map<String, File> fontFiles = new HashMap<>();

    /**
     * Creates the instance on first use without locking, so callers share one scan result.
     */
    public static FontFileFinder getInstance(){
        if (instance ==null) {
            instance = new FontFileFinder();
        }
        return instance;
    }

    /**
     * Returns the internal list itself, so a later scan clears and refills the same object a
     * caller holds.
     */
    public List<String> listFontFiles() {

        fontFileNames.clear();
        fontFiles.clear();
        String language = Locale.getDefault().getLanguage();
        String[] fallbackLocales = CloudFontConfig.getFallbackLocales(language);

        String[] fontFileFolders;
        // With no fallback list only the language folder is scanned, e.g. "/system/fonts/free/ru"
        // for Russian.
        if(fallbackLocales ==null){
            fontFileFolders = new String[]{"/system/fonts/free/" + language} ;
        }else {

            fontFileFolders = new String[fallbackLocales.length];
            for (int index = 0 ;index<fallbackLocales.length ;index++){
                switch (fallbackLocales[index]){
                    case "latin" :
                        fontFileFolders[index] = "/system/fonts/free/latin";
                        break;
                    case "latin1047":
                        fontFileFolders[index] = "/system/fonts/free/latin1047";
                        break;
                    case "zh":
                        // Mainland China uses the bare language folder and any other region gets a
                        // suffix: zh with country TW scans "/system/fonts/free/zh_TW", while zh
                        // with CN scans "/system/fonts/free/zh".
                        String country =  Locale.getDefault().getCountry();
                        String chinaCountry = Locale.CHINA.getCountry();
                        if (chinaCountry.equals(country)) {
                            fontFileFolders[index] = "/system/fonts/free/" + language;
                        } else {
                            fontFileFolders[index] = "/system/fonts/free/" + language + "_" + country;
                        }
                        break;
                    // Unlisted fallback codes map to the current language's folder, not to a
                    // folder of their own name.
                    default:
                        fontFileFolders[index] = "/system/fonts/free/" + language;
                }
            }


            }

        for (String fontFileFolder : fontFileFolders) {
            File rootDir = new File(fontFileFolder);
            scanDirectory(rootDir);
        }

        return fontFileNames;
    }

    /**
     * Recurses into subfolders but stores bare names, so equal names in different folders cannot
     * be told apart (the last one scanned keeps its file); only a lowercase .ttf suffix matches.
     */
    private void scanDirectory(File dir) {
        if (!dir.isDirectory()) {
            return;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scanDirectory(file);
            } else {
                String fileName = file.getName();
                if (fileName.endsWith(".ttf")) {
                    fontFileNames.add(fileName);
                    fontFiles.put(fileName, file);
                }
            }
        }
    }


    /**
     * Expects a non-null name. A Roboto-Regular name counts as present once any font was scanned,
     * although findFontFile returns null for it.
     */
    public boolean hasFont(String remoteFontName) {
        if (fontFileNames == null || fontFileNames.size() == 0) return false;
        if (remoteFontName.contains("Roboto-Regular")) {
            return true;
        }
        String targetApiName = null;
        // For "abc_Foo-Bold-Regular.ttf" the api name is "abc_Foo", trimmed below to "Foo"; for
        // "abc_Foo.ttf" it is also "Foo".
        if (remoteFontName.contains("-")) {
            targetApiName = remoteFontName.split("-")[0];
        } else if (remoteFontName.contains(".")) {
            targetApiName = remoteFontName.substring(0, remoteFontName.indexOf("."));
        }

        if (targetApiName != null && targetApiName.contains("_")) {
            // Only the text up to the first underscore is removed, so "a_b_Foo" becomes "b_Foo".
            targetApiName = targetApiName.substring(targetApiName.indexOf("_")+1, targetApiName.length());
        }

        // With three or more dash fields the third supplies the style: "abc_Foo-Bold-Regular.ttf"
        // gives "Regular", and any file name containing "Foo" or "Regular" counts as a match.
        if (targetApiName != null && remoteFontName.contains("-") && remoteFontName.split("-").length > 2) {
            String fontStyle = remoteFontName.split("-")[2];
            // A third field without a dot, as in "Foo-Bold-Regular-x.ttf", returns false at once.
            if (!fontStyle.contains(".")) return false;
            String targetLocalName = fontStyle.substring(0, fontStyle.indexOf("."));

            for (String fontFileName : fontFileNames) {
                if (fontFileName.contains(targetApiName) || fontFileName.contains(targetLocalName)) {
                    return true;
                }
            }
        } else {
            // A name with neither dash nor dot leaves the api name null and never matches.
            for (String fontFileName : fontFileNames) {
                if (targetApiName != null && fontFileName.contains(targetApiName)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Finds the matching system font file for the given cloud font; the last match wins.
     */
    public File findFontFile(CloudFontFile file) {
        if (file == null) {
            return null;
        }
        if (fontFileNames == null || fontFileNames.size() == 0) return null;
        // Uses the same derivation and matching as hasFont but returns the scanned File rather
        // than a flag, and null for every miss.
        String remoteFontName = file.getFileName();
        if (remoteFontName == null) {
            Log.i("FontUtils", "mFontFile.getFileName() ==null ");
            return  null;
        }

        // Roboto-Regular is never mapped to a file here, even though hasFont reports it as
        // present.
        if (remoteFontName.contains("Roboto-Regular")) {
            return null;
        }
        String targetApiName = null;
        if (remoteFontName.contains("-")) {
            targetApiName = remoteFontName.split("-")[0];
        } else if (remoteFontName.contains(".")) {
            targetApiName = remoteFontName.substring(0, file.getFileName().indexOf("."));
        }
        // A name with neither dash nor dot has no api name, so no file matches.
        if (targetApiName == null) return null;

        if (targetApiName.contains("_")) {
            targetApiName = targetApiName.substring(targetApiName.indexOf("_")+1, targetApiName.length());
        }

        File foundFile = null;
        if (remoteFontName.contains("-") && remoteFontName.split("-").length > 2) {
            String fontStyle = remoteFontName.split("-")[2];
            if (!fontStyle.contains(".")) return null;
            String targetLocalName = fontStyle.substring(0, fontStyle.indexOf("."));
            for (String fontFileName : fontFileNames) {

                if (fontFileName == null) {
                    return null;
                }
                if (fontFileName.contains(targetApiName) || fontFileName.contains(targetLocalName)) {
                    // The folder where the name was found during the scan.
                    foundFile = fontFiles.get(fontFileName);
                }
            }
        } else {
            for (String fontFileName : fontFileNames) {
                if (fontFileName == null) {
                    return null;
                }

                if (fontFileName.contains(targetApiName)) {
                    foundFile = fontFiles.get(fontFileName);
                }
            }
        }
        return foundFile;
    }

    /**
     * Trims a path or file name to its api name. "dir/abc_Foo-Bold.ttf" gives "Foo" through the
     * last underscore, a Roboto-Regular path gives "Roboto-Regular", and a string without a dash
     * comes back whole.
     */
    public String extractFontName(String path) {
        if (path == null || path.length() <= 0) return null;
        String targetApiName ;
        if (path.contains("Roboto-Regular")) {
            targetApiName = "Roboto-Regular";
        } else if (path.contains("-")) {
            targetApiName = path.split("-")[0];
            // The matchers drop only the text up to the first underscore, but this keeps the last
            // underscore field, so "a_b_Foo-Bold" gives "Foo" here but "b_Foo" in hasFont.
            if(targetApiName.contains("_")){
                String[] split = targetApiName.split("_");
                targetApiName = split[split.length-1];
            }
        }else {
            targetApiName = path;
        }
        return targetApiName;
    }
}
