/*
 * Answers two connectivity questions through ConnectivityManager; both return false when that
 * service is unavailable.
 */
package com.transsion.fantasyfont.fonts.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        // Any network of any type in the CONNECTED state is enough, even if it is not the active
        // one.
        NetworkInfo info[] = manager.getAllNetworkInfo();
        if (info != null && info.length > 0) {
            for (NetworkInfo networkInfo : info) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isMobileConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only the active network counts, and its type name must equal MOBILE ignoring case; for
        // example, with Wi-Fi active this is false even if mobile data is up.
        return info != null && info.isConnected() && info.getTypeName().equalsIgnoreCase("MOBILE");
    }
}
