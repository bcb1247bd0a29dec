/*
 * Stand-in for com.telnovel.tudcsdk.utils.NetWorkUtil (the sign-in SDK): whether a network is
 * connected.
 */
package com.telnovel.tudcsdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetWorkUtil {
    private NetWorkUtil() {
    }

    public static boolean isAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
