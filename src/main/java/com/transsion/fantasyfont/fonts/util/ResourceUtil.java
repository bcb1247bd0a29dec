/*
 * Looks up a string resource ID by name in the package that PackageNameCache reports, using that
 * package's own Resources.
 */
package com.transsion.fantasyfont.fonts.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.transsion.fantasyfont.fonts.resources.PackageNameCache;

public class ResourceUtil {

    public static int getStringIdByName(Context context, String id) {
        String packageName = PackageNameCache.getInstance().getPackageName(context) ;
        int resId = 0;
        try {
            PackageManager pkgManager = context.getPackageManager();
            Resources resources = pkgManager.getResourcesForApplication(packageName);
            String name = packageName+":string/"+id ;
            // The fully qualified name, e.g. "pkg:string/title", makes the type and package
            // arguments unnecessary. A result of 0 means not found, and 0 is also returned when
            // any step throws.
            resId = resources.getIdentifier(name, null, packageName);
        } catch (Exception e) {
            Log.d("ResourceUtil", "getStringIDByName Exception:" + e + " id:" + id);
        }
        return resId;
    }

}
