package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * A short toast whose text is set first and shown on demand. Showing again replaces the toast on
 * screen; dismiss cancels it.
 */
public class ToastHelper {
    private final Context context;
    private CharSequence message;
    private Toast toast;

    public ToastHelper(Context context) {
        this.context = context;
    }

    public ToastHelper setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public ToastHelper setText(CharSequence text) {
        return setMessage(text);
    }

    public void show() {
        dismiss();
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void dismiss() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
