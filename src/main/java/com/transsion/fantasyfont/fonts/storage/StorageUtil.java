/*
 * Resolves the font download directory for a locale code under MagicFonts/download/fonts, and
 * creates it when missing, trying three base locations in turn.
 */
package com.transsion.fantasyfont.fonts.storage;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class StorageUtil {
    /**
     * Returns the font download directory for the given type, creating it when missing.
     */
    public static String getFontDirectory(String fileType) {
        // Each later location is tried only when the one before returned null, so the result is
        // null only when none of the three could be made.
        String type = "MagicFonts/download/fonts/" + fileType;
        String dstDir = getExternalPublicDirectory(type);
        if (dstDir == null) {
            dstDir = getExternalDirectory(StoragePaths.externalRoot + type);
        }
        if (dstDir == null) {
            dstDir = getExternalDirectory("/storage/emulated/0/"+ type);
        }
        return dstDir;
    }

    /**
     * Returns the absolute path of the public directory and makes it when needed. A plain file
     * already at that path is deleted and replaced by a directory. Returns null when the platform
     * gives no path or mkdirs fails.
     */
    private static String getExternalPublicDirectory(String dirType) {
        File file = Environment.getExternalStoragePublicDirectory(dirType);
        Log.v("StorageUtil", "getDestinationInExternalPublicDir: dirType " + dirType + "file" + file);
        if (null == file) {
            Log.v("StorageUtil", "Failed to get external storage public directory");
            return null;
        }
        if (file.exists()) {
            if (!file.isDirectory()) {
                Log.v("StorageUtil", " already exists and is not a directory");
                file.delete();
                if (!file.mkdirs()) {
                    Log.v("StorageUtil", " Unable to create directory:" + file.getAbsolutePath());
                    return null;
                }
            }
        } else if (!file.mkdirs()) {
            Log.v("StorageUtil", " Unable to create directory:" + file.getAbsolutePath());
            return null;
        }

        return file.getAbsolutePath();
    }

    /**
     * Applies the same checks to an explicit path; mkdirs also creates any missing parent
     * directories.
     */
    private static String getExternalDirectory(String dirType) {
        File file = new File(dirType);
        Log.v("StorageUtil", "getDestinationInExternal: dirType " + dirType + "file" + file);
        if (file.exists()) {
            if (!file.isDirectory()) {
                Log.v("StorageUtil", " already exists and is not a directory");
                file.delete();
                if (!file.mkdirs()) {
                    Log.v("StorageUtil", " Unable to create directory:" + file.getAbsolutePath());
                    return null;
                }
            }
        } else if (!file.mkdirs()) {
            Log.v("StorageUtil", " Unable to create directory:" + file.getAbsolutePath());
            return null;
        }

        return file.getAbsolutePath();
    }
}
