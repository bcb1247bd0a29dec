/*
 * Gives the app two static ways to run work: a shared single background thread, which runs tasks
 * one at a time in the order they were submitted, and posting to the main thread's looper.
 */
package com.transsion.fantasyfont.fonts.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {

    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    public static void runInBackground(Runnable runnable) {
        backgroundExecutor.execute(runnable);
    }

    public static void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
