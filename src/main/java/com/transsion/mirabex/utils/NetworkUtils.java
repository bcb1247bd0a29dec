/*
 * Reads the active network from ConnectivityManager once per call.
 */
package com.transsion.mirabex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The active network: whether it is connected, and its type (-1 without one). */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    private static NetworkInfo active(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager there is no active network, so isConnected is false and
        // getNetworkType is -1.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.isConnected();
    }

    public static int getNetworkType(Context context) {
        NetworkInfo info = active(context);
        // The result is one of ConnectivityManager's TYPE_ constants; a network that exists but is
        // not connected also gives -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
