/*
 * Static helpers for the payment screens: hex SHA-256 digests, two-decimal amounts, status bar
 * styling, and loading dialogs kept in a shared list so release can dismiss those of a finished
 * activity.
 */
package com.transsion.mirabex.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.transsion.zepay.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Helpers of the payment screens and the encrypted client. */
public final class PayUtils {
    /**
     * Guarded by synchronizing on itself; dialogs stay here until release drops them.
     */
    private static final List<Dialog> loadingDialogs = new ArrayList<>();

    private PayUtils() {
    }

    /** Lower-case hex SHA-256 of the bytes (of none when null). */
    public static String digest(byte[] data) {
        try {
            // Null is hashed as zero bytes.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data == null ? new byte[0] : data);
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Formatting a byte adds 256 to negatives, so -1 gives "ff" and each byte takes
                // exactly two characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** Two decimals, ASCII digits: 1234.5 gives "1234.50". */
    public static String formatAmount(double amount) {
        // Locale.ENGLISH keeps a '.' separator and ASCII digits whatever the device locale; 2.005
        // may round either way because of binary doubles.
        return String.format(Locale.ENGLISH, "%.2f", amount);
    }

    /** Dark status bar icons on a light bar when light is true. */
    public static void setLightStatusBar(Window window, boolean light) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Only the light-status-bar flag changes; the other visibility flags are kept.
        decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        // setStatusBarColor has an effect only while the window draws its system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(colorRes));
    }

    /** A modal dialog with a spinner and the label; release() dismisses those still open. */
    public static Dialog createLoadingDialog(Context context, String label) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp in pixels: density 2 gives 32.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundResource(R.color.pay_white);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(label);
        text.setTextColor(context.getResources().getColor(R.color.pay_black));
        text.setPadding(pad, 0, 0, 0);
        layout.addView(text);
        Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(layout);
        // Back does not close it; the caller must dismiss it.
        dialog.setCancelable(false);
        // Without an owner activity the dialog is dropped by release only once it is no longer
        // showing.
        if (context instanceof Activity) {
            dialog.setOwnerActivity((Activity) context);
        }
        synchronized (loadingDialogs) {
            loadingDialogs.add(dialog);
        }
        return dialog;
    }

    /** Dismisses and forgets the loading dialogs made for this activity. */
    public static void release(Activity activity) {
        synchronized (loadingDialogs) {
            // Walks backwards so removing an item does not shift those not yet visited.
            for (int i = loadingDialogs.size() - 1; i >= 0; i--) {
                Dialog dialog = loadingDialogs.get(i);
                // Also drops dialogs of any activity that are no longer showing.
                if (dialog.getOwnerActivity() == activity || !dialog.isShowing()) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    loadingDialogs.remove(i);
                }
            }
        }
    }
}
