/*
 * A lazily created singleton that reads the application context's package name on first use, keeps
 * it in a static field for all later calls, and logs the value on every call.
 */
package com.transsion.fantasyfont.fonts.resources;

import android.content.Context;
import android.util.Log;

public class PackageNameCache {
    private static final String TAG = "a";
    private static String packageName;
    private static PackageNameCache instance;

    public static PackageNameCache getInstance() {

        if(instance == null) {
            synchronized(PackageNameCache.class) {
                if(instance == null) {
                    instance = new PackageNameCache();
                }
            }
        }

        return instance;
    }

    private PackageNameCache() {

    }


    /**
     * Any context works, but only the first call reads it; later contexts are ignored.
     */
    public String getPackageName(Context context) {
        if(packageName == null) {
            packageName = context.getApplicationContext().getPackageName();
        }
        Log.i(TAG, "getPackageName PACKAGE_NAME=" + packageName);
        return packageName;
    }

}
