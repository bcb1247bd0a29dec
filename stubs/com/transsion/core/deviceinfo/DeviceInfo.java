/*
 * Replacement for com.transsion.core.deviceinfo.DeviceInfo (the maker's core library): the SIM
 * operator (MCC + MNC), empty without one.
 */
package com.transsion.core.deviceinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.transsion.core.AppContext;

public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static String getOperator() {
        TelephonyManager manager = (TelephonyManager) AppContext.get()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager == null ? null : manager.getSimOperator();
        return operator == null ? "" : operator;
    }
}
