package com.transsion.mirabex.utils;

import android.util.Log;

/**
 * The payment code's log: LOG for the model, logger for the screens and the client. The debug
 * lines (d, debug, log) are written only while debug is on (ZePay.init's flag).
 */
public final class LogUtils {
    public static volatile boolean debug;
    public static final Printer LOG = new Printer("MiraBex");
    public static final Printer logger = new Printer("ZePay");

    private LogUtils() {
    }

    public static final class Printer {
        private final String tag;

        Printer(String tag) {
            this.tag = tag;
        }

        public void d(String message) {
            if (debug) {
                Log.d(tag, message);
            }
        }

        public void debug(String message) {
            d(message);
        }

        public void log(Object message) {
            d(String.valueOf(message));
        }

        public void logMessage(String message) {
            d(message);
        }

        public void info(Object message) {
            Log.i(tag, String.valueOf(message));
        }

        public void warn(String message) {
            Log.w(tag, message);
        }

        public void error(Object message) {
            Log.e(tag, String.valueOf(message));
        }

        public void logError(String message) {
            error(message);
        }
    }
}
