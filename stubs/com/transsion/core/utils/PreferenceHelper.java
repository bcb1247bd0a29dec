/*
 * Replacement for com.transsion.core.utils.PreferenceHelper (the maker's core library): string
 * values in the named SharedPreferences file.
 */
package com.transsion.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.transsion.core.AppContext;

public class PreferenceHelper {
    private final SharedPreferences preferences;

    PreferenceHelper(String name) {
        preferences = AppContext.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static PreferenceHelper get(String name) {
        return new PreferenceHelper(name);
    }

    public static PreferenceHelper forName(String name) {
        return get(name);
    }

    public static PreferenceHelper getInstance(String name) {
        return get(name);
    }

    /** Empty when the key is absent. */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public PreferenceHelper putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
        return this;
    }

    public PreferenceHelper put(String key, String value) {
        return putString(key, value);
    }
}
