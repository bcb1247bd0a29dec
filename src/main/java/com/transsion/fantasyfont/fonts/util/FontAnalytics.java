/*
 * Sends font-related events to Firebase Analytics through one shared instance. getInstance stores
 * the caller's application context, and each log method passes that context to
 * FirebaseAnalytics.getInstance, so getInstance must be called before any logging.
 */
package com.transsion.fantasyfont.fonts.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FontAnalytics {

    private static Context context;

    private static final FontAnalytics instance = new FontAnalytics();
    public static FontAnalytics getInstance(Context context) {
        FontAnalytics.context = context.getApplicationContext();
        return instance;
    }

    private FontAnalytics() {}

    /**
     * Each method builds a fresh Bundle. The download, apply and pay-click events store the font
     * id under the key fontId.
     */
    public void logFontDownload(String fontId) {
        Bundle bundle = new Bundle();
        bundle.putString("fontId", fontId);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent("FontDownload", bundle);
    }

    public void logFontApply(String fontId) {
        Bundle bundle = new Bundle();
        bundle.putString("fontId", fontId);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent("FontApply", bundle);
    }

    /**
     * Unlike the other methods, this one uses the caller's string as the event name and also
     * stores it under item_name. Firebase accepts event names only if they start with a letter,
     * use letters, digits or underscores, and are at most 40 characters long.
     */
    public void logItemClick(String button) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", button);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(button, bundle);
    }

    public void logFontPayClick(String fontId) {
        Bundle bundle = new Bundle();
        bundle.putString("fontId", fontId);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent("FontPayIDClick", bundle);
    }

}
