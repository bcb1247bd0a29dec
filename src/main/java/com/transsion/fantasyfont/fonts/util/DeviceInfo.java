/*
 * Reports device facts as strings and keeps one saved timestamp. getNetworkType maps the active
 * connection to "WIFI", "4G", "3G" or "2G". saveCurrentTime and getSavedTime share one preference
 * key through SharedPrefsUtil and the application context, so getSavedTime reads back the time
 * that saveCurrentTime last wrote.
 */
package com.transsion.fantasyfont.fonts.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.transsion.fantasyfont.fonts.application.FontsApplication;

public class DeviceInfo {

    /**
     * 设备型号
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 网络类型
     */
    public static String getNetworkType(Context context) {
        // Stays empty when there is no active network or when its type is neither Wi-Fi nor
        // mobile.
        String networkType = "";
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return networkType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            networkType = "WIFI";
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            int nSubType = networkInfo.getSubtype();
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // A roaming LTE link fails this test and, being in neither list below, ends in the
            // final else as "2G".
            if (nSubType == TelephonyManager.NETWORK_TYPE_LTE
                    && !telephonyManager.isNetworkRoaming()) {
                networkType = "4G";
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    && !telephonyManager.isNetworkRoaming()) {
                // Also reached for UMTS or HSDPA while roaming, since && binds tighter than || and
                // the roaming test guards only EVDO_0.
                networkType = "3G";
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS
                    || nSubType == TelephonyManager.NETWORK_TYPE_EDGE
                    || nSubType == TelephonyManager.NETWORK_TYPE_CDMA
                    && !telephonyManager.isNetworkRoaming()) {
                networkType = "2G";
            } else {
                // Every other mobile subtype, including roaming EVDO_0 or CDMA, is also reported
                // as "2G".
                networkType = "2G";
            }
        }
        return networkType;
    }

    public static void saveCurrentTime() {
        final Context context = FontsApplication.getAppContext();
        SharedPrefsUtil.putLong(context, "sp_currentTimeMillis", System.currentTimeMillis());
    }

    /**
     * Returns 0 when no time has been saved.
     */
    public static long getSavedTime() {
        final Context context = FontsApplication.getAppContext();
        return SharedPrefsUtil.getLong(context, "sp_currentTimeMillis");
    }
}
