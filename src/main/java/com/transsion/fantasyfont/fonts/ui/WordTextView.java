/*
 * Abstract base for font previews: each constructor stores the context, sets style and then calls
 * initViews, so a subclass builds its views during construction. style is 0 for the plain and
 * four-argument constructors, 1 for the XML ones, or the value given. initViews runs before any
 * subclass field initializers, so it must not rely on fields the subclass declares.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// Font preview made of several text views that share one typeface
public abstract class WordTextView extends FrameLayout {

    /**
     * Package-private so that subclasses in this package fill these fields in initViews.
     */
    TextView fontNameView;
    final List<TextView> wordTextViews = new ArrayList<TextView>();
    /**
     * The default makes setTypeface style only the title unless a subclass clears it.
     */
    boolean titleOnly = true;
    protected int style = 0;
    /**
     * Set before initViews, because subclasses inflate their layouts with it.
     */
    final Context context;

    public WordTextView(Context context) {
        super(context);
        this.context = context;
        style = 0;
        initViews();
    }

    public WordTextView(Context context, int style) {
        super(context);
        this.context = context;
        this.style = style;
        initViews();
    }

    public WordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        style = 1;
        initViews();
    }

    public WordTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        style = 1;
        initViews();
    }

    @SuppressLint("NewApi")
    public WordTextView(Context context, AttributeSet attrs, int defStyle,
            int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.context = context;
        initViews();
    }

    public TextView getFontNameView() {
        return fontNameView;
    }

    /**
     * Returns the live list, so changes made by a caller affect which views get the typeface.
     */
    public List<TextView> getWordTextView() {
        return this.wordTextViews;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    protected abstract void initViews();

    public abstract void setTypeface(Typeface typeface);

}
