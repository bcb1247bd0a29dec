/*
 * Replacement for com.transsion.core.utils.PrefsUtil (the maker's core library): the same named
 * preferences as PreferenceHelper.
 */
package com.transsion.core.utils;

public final class PrefsUtil {
    private PrefsUtil() {
    }

    public static PreferenceHelper getInstance(String name) {
        return PreferenceHelper.get(name);
    }
}
