/*
 * Wraps the private preferences file "config" with typed put and get helpers keyed by string. All
 * callers share one key space, and a key written with one type should be read with the same type.
 */
package com.transsion.fantasyfont.fonts.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtil {
    public static void putInt(Context context , String key, int value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("config",
                Context.MODE_PRIVATE).edit();
        edit.putInt(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the new value but a crash may lose it.
        edit.apply();
    }

    public static void putLong(Context context , String key, long value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("config",
                Context.MODE_PRIVATE).edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public static void putString(Context context , String key, String value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("config",
                Context.MODE_PRIVATE).edit();
        edit.putString(key, value);
        edit.apply();
    }

    public static void putBoolean(Context context , String key, boolean value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("config",

                Context.MODE_PRIVATE).edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public static int getInt(Context context , String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "config", Context.MODE_PRIVATE);
        // Missing keys read as 0, and getString reads them as an empty string.
        return sharedPreferences.getInt(key, 0);
    }

    public static long getLong(Context context , String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "config", Context.MODE_PRIVATE);
        try{
            // A key stored as an int makes getLong throw ClassCastException, so it is read with
            // getInt instead; a missing key gives 0.
            return sharedPreferences.getLong(key, 0);
        }catch (Exception e){
            return sharedPreferences.getInt(key, 0);
        }

    }

    public static String getString(Context context , String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "config", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    public static String getStringOrDefault(Context context , String key ,String defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "config", Context.MODE_PRIVATE);
        // The default is returned only when the key is absent; a stored value, even an empty one,
        // wins.
        return sharedPreferences.getString(key, defValue);
    }

}
