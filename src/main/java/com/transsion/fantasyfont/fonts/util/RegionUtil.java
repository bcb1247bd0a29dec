/*
 * Answers locale and region questions: whether the default locale lays out right to left, the SIM
 * card's country code, and whether a string is blank.
 */
package com.transsion.fantasyfont.fonts.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.Locale;

public class RegionUtil {

    public static boolean isRtlLayout() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static String getSimCountry(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Upper-cases the SIM's ISO code, so "ng" is returned as "NG".
        String countryID = telephonyManager.getSimCountryIso().toUpperCase();
        Log.d("RegionUtil", "CountryID--->>>" + countryID);
        return countryID;
    }

    public static boolean isBlank(String value) {
        // Treats the literal text "null" as blank along with null and "", so "null" and "" both
        // return true while " " returns false.
        return TextUtils.isEmpty(value) || "null".equals(value);
    }


    private static final String[] supportedLanguageCodes = {
            "ru", "uk", "be", "bg", "sr", "el",
            "om", "en", "in", "ms", "cs", "de", "es", "tl", "fr", "it", "hu", "nl", "pt", "ro", "vi", "tr", "fil"
    };

    private static final String[] latinLanguageCodes = {
             "om", "en", "in", "ms", "cs", "de", "es", "tl", "fr", "it", "hu", "nl", "pt", "ro", "vi", "tr", "fil"
    };

}
