/*
 * Builds a two-button dialog from settings that a nested builder collects through chained setters.
 * The settings are applied only when build() inflates the layout. build() wires each button to run
 * the caller's listener and then dismiss. The dismiss handler detaches the layout and clears every
 * reference the builder holds. After a dismissal, show() and dismiss() on the builder do nothing,
 * because the dialog field is null again.
 */
package com.transsion.zepay.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.transsion.zepay.R;

/**
 * pay 通用弹窗
 * 目前包含网络异常问题弹窗
 */
public class CommonDialog extends Dialog {
    /**
     * Private, so instances come only from DialogBuilder.build(), always with the dialog style.
     */
    private CommonDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Setters only store values and return the builder for chaining, so they take effect only if
     * called before build().
     */
    public static class DialogBuilder {
        private Context context;
        /**
         * Default button colours, used unless setCancelColor or setSureColor is called before
         * build().
         */
        private int cancelColor = Color.DKGRAY;
        private int sureColor = 0xFF0096FF;
        private String title;
        private String cancelText;
        private String sureText;
        /**
         * Both start as true. cancelOnTouchOutside can be changed with setCancelOnTouchOutside,
         * while cancelable keeps true in this class, so the back key can always close the dialog.
         */
        private boolean cancelOnTouchOutside = true;
        private boolean cancelable = true;
        /**
         * Set by build() and reset to null by the dismiss handler; show() and dismiss() check it
         * before use.
         */
        private CommonDialog dialog;
        private View.OnClickListener cancelListener;
        private View.OnClickListener sureListener;
        private DialogInterface.OnDismissListener dismissListener;
        private DialogInterface.OnKeyListener keyListener;


        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Each call inflates a fresh layout and creates a new dialog, replacing whatever the
         * dialog field held.
         */
        public DialogBuilder build() {
            dialog = new CommonDialog(context, R.style.dialog);
            final RelativeLayout layout = (RelativeLayout) View.inflate(context, R.layout.dialog_common, null);
            TextView titleView = layout.findViewById(R.id.tv_title);
            titleView.setText(title);
            TextView cancel = layout.findViewById(R.id.tv_cancel);
            cancel.setTextColor(cancelColor);
            cancel.setText(cancelText);
            // An empty or null text hides the button, so setCancelButton(listener, null) leaves a
            // single-button dialog.
            if (TextUtils.isEmpty(cancelText)) {
                cancel.setVisibility(View.GONE);
            }
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The caller's listener runs first, while the dialog is still showing, and the
                    // dialog is dismissed whether or not a listener was given.
                    if (cancelListener != null) {
                        cancelListener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
            TextView sure = layout.findViewById(R.id.tv_sure);
            sure.setTextColor(sureColor);
            sure.setText(sureText);
            if (TextUtils.isEmpty(sureText)) {
                sure.setVisibility(View.GONE);
            }
            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sureListener != null) {
                        sureListener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
            // Runs on every dismissal, whether it comes from a button, the back key or an outside
            // touch.
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                    // Detaches the inflated layout so it is not left attached to the dialog's
                    // window views.
                    if (layout.getParent() != null) {
                        ((ViewGroup)layout.getParent()).removeView(layout);
                    }
                    // Drops the dialog's own listeners and every reference the builder holds,
                    // including the context, so a dismissed dialog keeps neither the activity nor
                    // the callbacks reachable.
                    DialogBuilder.this.dialog.setOnKeyListener(null);
                    DialogBuilder.this.dialog.setOnDismissListener(null);
                    DialogBuilder.this.dialog = null;
                    DialogBuilder.this.keyListener = null;
                    DialogBuilder.this.context = null;
                    DialogBuilder.this.cancelListener = null;
                    DialogBuilder.this.sureListener = null;
                    DialogBuilder.this.dismissListener = null;
                }
            });
            dialog.setContentView(layout);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
            // The key listener is installed only when one was set; otherwise the dialog keeps its
            // default key handling.
            if (keyListener != null) {
                dialog.setOnKeyListener(keyListener);
            }
            return this;
        }

        public void show() {
            if (dialog != null) {
                dialog.show();
            }
        }

        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        /**
         * The text also controls visibility, because build() hides the button when the text is
         * empty.
         */
        public DialogBuilder setSureButton(View.OnClickListener listener, String text) {
            this.sureListener = listener;
            this.sureText = text;
            return this;
        }

        public DialogBuilder setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
            this.cancelOnTouchOutside = cancelOnTouchOutside;
            return this;
        }

        public DialogBuilder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            this.keyListener = listener;
            return this;
        }

        public DialogBuilder setCancelButton(View.OnClickListener listener, String text) {
            this.cancelListener = listener;
            this.cancelText = text;
            return this;
        }

        public DialogBuilder setCancelColor(int color) {
            cancelColor = color;
            return this;
        }

        public DialogBuilder setSureColor(int color) {
            sureColor = color;
            return this;
        }
    }
}
