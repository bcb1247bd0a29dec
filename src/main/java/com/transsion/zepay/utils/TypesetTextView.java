/*
 * Puts a zero-width space between each pair of characters, so the view can wrap a long id at any
 * point.
 */
package com.transsion.zepay.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView for long ids: setMText lets the text wrap after any character. */
public class TypesetTextView extends TextView {
    public TypesetTextView(Context context) {
        super(context);
    }

    public TypesetTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMText(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Skipping index 0 puts separators only between characters: "ab1" becomes a, ZWSP, b,
            // ZWSP, 1.
            if (i > 0) {
                out.append('\u200B');
            }
            out.append(text.charAt(i));
        }
        setText(out);
    }
}
