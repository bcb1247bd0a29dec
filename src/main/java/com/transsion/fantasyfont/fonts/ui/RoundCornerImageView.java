/*
 * Clips the image to a rounded rectangle whose 8dp radius is fixed at construction and whose size
 * follows the view's current bounds.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/**
 * An ImageView clipped to rounded corners (8dp), the background of a font card.
 */
public class RoundCornerImageView extends ImageView {

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 8dp in pixels; at density 3 it is 24px.
        final float radius = 8 * context.getResources().getDisplayMetrics().density;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // Without this the outline would only shape shadows, not what is drawn.
        setClipToOutline(true);
    }
}
