/*
 * Builds a dialog from layout_material_dialog. The constructor inflates the view, hides both
 * buttons and creates one AlertDialog; the chained setters then fill in the title, message and
 * buttons, and show displays it. Each button setter goes through setButton, which makes that
 * button visible and makes a click close the dialog before calling the caller's listener. The same
 * AlertDialog backs show, dismiss and isShowing.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.transsion.fantasyfont.R;

/**
 * A title, a message and up to two buttons in layout_material_dialog. A button closes the dialog,
 * then tells its listener; a button given no text is hidden.
 */
public class MaterialDialog {

    public interface PositiveListener {
        void onClick(View v);
    }

    public interface NegativeListener {
        void onClick(View v);
    }

    private final AlertDialog dialog;
    private final TextView titleView;
    private final TextView messageView;
    private final Button positiveButton;
    private final Button negativeButton;

    public MaterialDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_material_dialog, null);
        titleView = view.findViewById(R.id.title);
        messageView = view.findViewById(R.id.message);
        positiveButton = view.findViewById(R.id.btn_p);
        negativeButton = view.findViewById(R.id.btn_n);
        // Both buttons start hidden, so a dialog shows only the buttons that a setPositiveButton
        // or setNegativeButton call has revealed.
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        dialog = new AlertDialog.Builder(context).setView(view).create();
    }

    public MaterialDialog setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public MaterialDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public MaterialDialog setPositiveButton(String text, PositiveListener listener) {
        // A null listener becomes a null View.OnClickListener: the button still appears, and a
        // click still closes the dialog.
        return setButton(positiveButton, text, listener == null ? null : listener::onClick);
    }

    public MaterialDialog setNegativeButton(String text, NegativeListener listener) {
        return setButton(negativeButton, text, listener == null ? null : listener::onClick);
    }

    private MaterialDialog setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        // The button is shown whenever this runs, even when text is null or empty.
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener runs, and it closes even when no listener
                // was given.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
