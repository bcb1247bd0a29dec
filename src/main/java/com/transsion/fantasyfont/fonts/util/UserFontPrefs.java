/*
 * Stores the user's chosen font path in the shared preferences under one key, through a singleton
 * created from the first context passed.
 */
package com.transsion.fantasyfont.fonts.util;

import android.content.Context;

public class UserFontPrefs {

    private static UserFontPrefs instance ;
    public static  boolean userFontEnabled;
    private final Context context;

    private UserFontPrefs(Context context){
        this.context = context ;
    }
    /**
     * Later calls ignore their context and return the first instance, without locking.
     */
    public static UserFontPrefs getInstance(Context context){
        if(instance ==null){
            instance = new UserFontPrefs(context);
        }
        return instance ;
    }

    public static UserFontPrefs peekInstance(){
        return instance ;
    }


    public void setUserFontPath(String path) {
        SharedPrefsUtil.putString(context, "user_font_p",path);
    }

    /**
     * Returns an empty string when no path was set.
     */
    public String getUserFontPath() {
        return SharedPrefsUtil.getString(context,"user_font_p");
    }
}
