/*
 * Replacement for com.transsion.core.AppContext (the maker's core library, not served by any
 * registry): the running Application and a debug flag.
 */
package com.transsion.core;

import android.annotation.SuppressLint;
import android.content.Context;

public final class AppContext {
    private static boolean debug;

    private AppContext() {
    }

    /** The running Application, as the process's ActivityThread knows it. */
    @SuppressLint("PrivateApi")
    public static Context get() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application", e);
        }
    }

    public static Context getContext() {
        return get();
    }

    public static void setDebug(boolean value) {
        debug = value;
    }

    public static boolean isDebug() {
        return debug;
    }
}
