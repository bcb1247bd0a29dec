/*
 * Font preview that inflates a layout chosen by LayoutIdHelper and gathers its title and sample
 * text views, such as messages, times and names. initViews runs from the WordTextView constructors
 * and fills the inherited list. setTypeface then styles either just the title or every view in the
 * list, depending on titleOnly.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.resources.LayoutIdHelper;

public class TranphoneWordTextView extends WordTextView {

    public TranphoneWordTextView(Context context) {
        super(context);
    }

    public TranphoneWordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranphoneWordTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initViews() {
        // This runs inside the WordTextView constructor after its field initializers, so false
        // stays in effect and setTypeface styles every sample view rather than just the title.
        titleOnly = false;
        LayoutInflater.from(context).inflate(LayoutIdHelper.getInstance().getActivityFontWordLayoutId(context), this, true);
        // Cleared first so that running initViews again does not keep views from an earlier
        // inflation.
        wordTextViews.clear();
        fontNameView = (TextView) findViewById(R.id.title);
        TextView tvContent1 = (TextView) findViewById(R.id.tv_content1);
        TextView tvContent2 = (TextView) findViewById(R.id.tv_content2);
        TextView tvContent3 = (TextView) findViewById(R.id.tv_content3);
        TextView tvContent4 = (TextView) findViewById(R.id.tv_content4);
        TextView tvName = (TextView) findViewById(R.id.tv_name);
        TextView tvOnline = (TextView) findViewById(R.id.tv_online);
        TextView tvToday = (TextView) findViewById(R.id.tv_today);
        TextView tvTime1 = (TextView) findViewById(R.id.tv_time1);
        TextView tvTime2 = (TextView) findViewById(R.id.tv_time2);
        TextView tvTime3 = (TextView) findViewById(R.id.tv_time3);
        TextView tvTime4 = (TextView) findViewById(R.id.tv_time4);
        // Places the first three time views below their matching content views through
        // LayoutIdHelper.
        LayoutIdHelper.getInstance().alignBelow(tvTime1, R.id.tv_content1);
        LayoutIdHelper.getInstance().alignBelow(tvTime2, R.id.tv_content2);
        LayoutIdHelper.getInstance().alignBelow(tvTime3, R.id.tv_content3);
        // Every view added here gets the typeface in applyTypeface.
        wordTextViews.add(tvContent1);
        wordTextViews.add(tvContent2);
        wordTextViews.add(tvContent3);
        wordTextViews.add(tvContent4);
        wordTextViews.add(tvTime1);
        wordTextViews.add(tvTime1);
        wordTextViews.add(tvTime2);
        wordTextViews.add(tvTime3);
        wordTextViews.add(tvTime4);
        wordTextViews.add(tvName);
        wordTextViews.add(tvOnline);
        wordTextViews.add(tvToday);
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

    @Override
    public void setTypeface(Typeface typeface) {
        if (titleOnly) {
            if (fontNameView != null) {
                fontNameView.setTypeface(typeface);
            }
        } else {
            applyTypeface(typeface);
        }
    }

    /**
     * Returns early on an empty list; otherwise each listed view gets the same typeface.
     */
    public void applyTypeface(Typeface typeface) {
        if (wordTextViews == null || wordTextViews.size() <= 0) {
            return;
        }
        for (TextView component : wordTextViews) {
            component.setTypeface(typeface);
        }
    }

}
