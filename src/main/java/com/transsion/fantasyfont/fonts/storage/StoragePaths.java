/*
 * Fixed paths under the external storage root, each ending in a separator, computed once when the
 * class loads.
 */
package com.transsion.fantasyfont.fonts.storage;

import android.os.Environment;

import java.io.File;

public class StoragePaths {
    /**
     * The path of external storage path
     */
    public static final String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator;
    public static final String magicFontsDir = externalRoot
            + "MagicFonts/";

    public static final String cloudFontDir = externalRoot
            + "CloudFont/";
}
