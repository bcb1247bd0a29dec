/*
 * Static wrappers that send messages to android.util.Log under one fixed tag, with debug writing
 * at verbose level.
 */
package com.transsion.fantasyfont.cloudfont;

import android.util.Log;

class CloudFontLog {

    public static void debug(String msg) {
        Log.v("CloudFont", msg);
    }

    public static void info(String msg) {
        Log.i("CloudFont", msg);
    }

    public static void error(String msg) {
        Log.e("CloudFont", msg);
    }

    public static void logError(String msg, Throwable throwable) {
        Log.e("CloudFont", msg, throwable);
    }
}
