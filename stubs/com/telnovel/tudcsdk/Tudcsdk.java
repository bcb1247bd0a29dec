/*
 * Stand-in for com.telnovel.tudcsdk.Tudcsdk (the maker's account sign-in SDK): keeps the
 * application context. It holds no Google, Facebook or Twitter app keys, so the sign-in screen
 * hides those providers.
 */
package com.telnovel.tudcsdk;

import android.content.Context;

public final class Tudcsdk {
    private static Context applicationContext;

    private Tudcsdk() {
    }

    public interface InitializeCallback {
        void onInitialized();

        void onPermissionError(String[] permissions);
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        applicationContext = context.getApplicationContext();
        if (callback != null) {
            callback.onInitialized();
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getTwitterKey() {
        return null;
    }

    public static String getTwitterSecret() {
        return null;
    }

    public static String getGoogleServerClientId() {
        return null;
    }

    public static String getFaceBookAppId() {
        return null;
    }
}
