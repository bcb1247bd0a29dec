/*
 * Provides logging entry points whose methods accept a message and discard it.
 */
package com.transsion.fantasyfont.fonts.util;

public class TextLogger {

    public static void logInfo(String info) {
    }

    public static void logError(String error) {
    }
}
