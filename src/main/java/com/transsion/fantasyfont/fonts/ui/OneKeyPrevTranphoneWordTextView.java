/*
 * Preview card that inflates a layout chosen at run time by LayoutIdHelper and gathers its text
 * views into wordTextViews so one call can restyle them all. setTypeface sends the typeface either
 * to the title only or, through applyTypeface, to every collected view, depending on titleOnly.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.resources.LayoutIdHelper;

public class OneKeyPrevTranphoneWordTextView extends WordTextView
{    
	public OneKeyPrevTranphoneWordTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public OneKeyPrevTranphoneWordTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public OneKeyPrevTranphoneWordTextView(Context context)
	{
		super(context);
	}
    
	@Override
	protected void initViews()
    {
        // With titleOnly false, setTypeface styles every collected text view rather than just the
        // title.
        titleOnly = false;
        // attachToRoot is true, so the inflated children become children of this view and
        // findViewById below can see them.
        LayoutInflater.from(context).inflate(LayoutIdHelper.getInstance().getOnekeyPreviewLayoutId(context), this, true);
        // Clearing first keeps the list from growing if initViews runs more than once.
        wordTextViews.clear();
        // The title is kept apart and not added to wordTextViews, so applyTypeface leaves it
        // unchanged.
        fontNameView = (TextView) findViewById(R.id.title);
		TextView tv_content1 = findViewById(R.id.tv_content1);
		TextView tv_content2 = findViewById(R.id.tv_content2);
		TextView tv_content3 = findViewById(R.id.tv_content3);
		TextView tv_content4 = findViewById(R.id.tv_content4);
		TextView tv_name = findViewById(R.id.tv_name);
		TextView tv_online = findViewById(R.id.tv_online);
		TextView tv_today = findViewById(R.id.tv_today);

		TextView tv_time1 = findViewById(R.id.tv_time1);
		TextView tv_time2 = findViewById(R.id.tv_time2);
		TextView tv_time3 = findViewById(R.id.tv_time3);
		TextView tv_time4 = findViewById(R.id.tv_time4);

		// These calls place each time view below its matching content view.
		LayoutIdHelper.getInstance().alignBelow(tv_time1,R.id.tv_content1);
		LayoutIdHelper.getInstance().alignBelow(tv_time2,R.id.tv_content2);
		LayoutIdHelper.getInstance().alignBelow(tv_time3,R.id.tv_content3);

		wordTextViews.add(tv_content1);
		wordTextViews.add(tv_content2);
		wordTextViews.add(tv_content3);
		wordTextViews.add(tv_content4);

		wordTextViews.add(tv_time1);
		wordTextViews.add(tv_time1);
		wordTextViews.add(tv_time2);
		wordTextViews.add(tv_time3);
		wordTextViews.add(tv_time4);

		wordTextViews.add(tv_name);
		wordTextViews.add(tv_online);
		wordTextViews.add(tv_today);
    }
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
	}
	
	 @Override
	 public void setTypeface(Typeface tf)
	 {
		 if(titleOnly){
			 if(fontNameView != null){
				 fontNameView.setTypeface(tf);
			 }
		 }else{
			applyTypeface(tf);
		 }
	 }
	
	public void applyTypeface(Typeface tf)
	 {
		 // A null list is treated as empty, so the loop never runs on null.
		 int len = wordTextViews != null ? wordTextViews.size() : 0;
		 if(len > 0){
			 for(TextView t : wordTextViews){
				 t.setTypeface(tf);
			 }
		 }
	 }



}
