/*
 * Replacement for com.transsion.core.utils.AppInfo (the maker's core library): the running
 * application's package name and version code.
 */
package com.transsion.core.utils;

import android.content.pm.PackageManager;

import com.transsion.core.AppContext;

public final class AppInfo {
    private AppInfo() {
    }

    public static String getPackageName() {
        return AppContext.get().getPackageName();
    }

    public static int getVersionCode() {
        try {
            return AppContext.get().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
