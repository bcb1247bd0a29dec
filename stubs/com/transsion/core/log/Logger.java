/*
 * Replacement for com.transsion.core.log.Logger (the maker's core library): writes to the
 * Android log under the tag "Core", or under the tag given.
 */
package com.transsion.core.log;

import android.util.Log;

public final class Logger {
    private static final String TAG = "Core";

    private Logger() {
    }

    public static void log(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(String tag, Object message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void debug(String tag, Object message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(Object message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void error(Object message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logWithTag(String tag, Object message) {
        Log.d(tag, String.valueOf(message));
    }
}
