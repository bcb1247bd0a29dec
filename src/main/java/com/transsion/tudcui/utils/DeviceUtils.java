/*
 * Static helpers for the account screens: dialogs, the keyboard, package lookups, input checks,
 * device brand, layout direction and the phone country. The country helpers share the
 * tudc_country_codes array of "REGION:code" entries. getPhoneCountryCode prefers the code saved in
 * the "data" preferences, and otherwise maps the SIM or locale region to a code. getPhoneCountry
 * maps that code back to a display name.
 */
package com.transsion.tudcui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.telnovel.tudcsdk.utils.NetWorkUtil;
import com.transsion.core.AppContext;
import com.transsion.tudcui.R;

import java.util.Locale;

/**
 * Device, locale and dialog helpers of the account screens.
 */
public class DeviceUtils {

    /** Shows the activity as a dialog; call before setContentView. */
    public static void applyDialogTheme(Activity activity) {
        // The theme is applied when views are inflated, so a later call has no effect on views
        // already made.
        activity.setTheme(android.R.style.Theme_Material_Light_Dialog_NoActionBar);
    }

    public static Dialog createLoadingDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Not cancellable, so back presses and outside taps leave it up; the caller shows and
        // dismisses it.
        dialog.setCancelable(false);
        return dialog;
    }

    public static Dialog createProgressDialog(Context context, String message) {
        // Same dialog as createLoadingDialog.
        return createLoadingDialog(context, message);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token, so nothing is hidden.
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Null when the package is not installed. */
    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string when the app's own package info is not found.
            return "";
        }
    }

    public static boolean isAppInstalled(String packageName) {
        // Installed means the icon lookup succeeded, using the app-wide context.
        return getAppIcon(AppContext.get(), packageName) != null;
    }

    /** The calling code (digits, no "+") of the country chosen, else of the SIM's or locale's country. */
    public static String getPhoneCountryCode(Context context) {
        String chosen = context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("phoneCountryCode", "");
        // An empty saved value counts as no choice.
        if (!TextUtils.isEmpty(chosen)) {
            return chosen;
        }
        String region = getRegion(context);
        for (String entry : context.getResources().getStringArray(R.array.tudc_country_codes)) {
            // The ':' appended to the region stops a region "F" from matching "FR:33"; for region
            // "FR" that entry yields "33".
            if (entry.startsWith(region + ":")) {
                return entry.substring(region.length() + 1);
            }
        }
        // A region that is missing from the array, or empty, gives this fixed default.
        return "1";
    }

    public static String getCountryCode(Context context) {
        return getPhoneCountryCode(context);
    }

    /** The name of the country of getPhoneCountryCode, the device's own one first. */
    public static String getPhoneCountry(Context context) {
        String code = getPhoneCountryCode(context);
        String region = getRegion(context);
        String found = null;
        for (String entry : context.getResources().getStringArray(R.array.tudc_country_codes)) {
            // Several regions can share a code, so the first match is kept unless a later entry
            // belongs to the device's region: with "AA:7" then "BB:7", region BB gives BB and any
            // other region gives AA.
            if (entry.endsWith(":" + code) && (found == null || entry.startsWith(region + ":"))) {
                found = entry.substring(0, entry.indexOf(':'));
            }
        }
        // The name is in the device's language; an empty string when no entry has the code.
        return found == null ? "" : new Locale("", found).getDisplayCountry();
    }

    private static String getRegion(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String sim = manager == null ? null : manager.getSimCountryIso();
        // The SIM region is upper-cased with Locale.US so the device language cannot change the
        // letters; without a SIM value, the default locale's country is used.
        return TextUtils.isEmpty(sim) ? Locale.getDefault().getCountry() : sim.toUpperCase(Locale.US);
    }

    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean isNumeric(String text) {
        return !TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text);
    }

    /** The maker's phones carry the OS account (HiAccount). */
    public static boolean isHiAccountAvailable() {
        // True when Build.BRAND matches any of the three brands checked below.
        return isTecno() || isInfinix() || isItel();
    }

    /** HiOS is the system of Tecno phones; the others run XOS. */
    public static boolean isHiOs() {
        // Same check as isTecno.
        return isTecno();
    }

    public static boolean isInfinix() {
        // The brand is compared ignoring case.
        return "infinix".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isTecno() {
        return "tecno".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isItel() {
        return "itel".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isNetworkConnected(Context context) {
        return NetWorkUtil.isAvailable(context);
    }

    public static boolean isRtl(Context context) {
        // Follows the current configuration's layout direction, not the direction of any text.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isRtlLanguage(Context context) {
        // Same as isRtl.
        return isRtl(context);
    }
}
