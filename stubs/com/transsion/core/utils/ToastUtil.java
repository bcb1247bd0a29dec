/*
 * Replacement for com.transsion.core.utils.ToastUtil (the maker's core library): a short toast
 * from the application context, on the main thread.
 */
package com.transsion.core.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.transsion.core.AppContext;

public final class ToastUtil {
    private ToastUtil() {
    }

    public static void show(CharSequence text) {
        showText(text);
    }

    public static void show(int resId) {
        showRes(resId);
    }

    public static void showRes(int resId) {
        showText(AppContext.get().getText(resId));
    }

    public static void showText(final CharSequence text) {
        Runnable toast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.get(), text, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(toast);
        }
    }
}
