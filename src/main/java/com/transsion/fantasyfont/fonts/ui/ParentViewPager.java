/*
 * ViewPager that gives vertical drags to its children: it declines to intercept while movement
 * stays within the touch slop or is more vertical than horizontal, and an external flag can switch
 * off both interception and paging.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

public class ParentViewPager extends ViewPager {

	public ParentViewPager(Context context) {
		super(context);
	}
	private float lastX;
	private float lastY;
	/**
	 * When true, the pager neither intercepts nor handles any touch events.
	 */
	private boolean intercept = false;
	private int touchSlop;
	public void setIntercept(boolean intercept){
		this.intercept = intercept;
	}
	public ParentViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration conf = ViewConfiguration.get(context);
		touchSlop = conf.getScaledTouchSlop();
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(intercept){
			return false;
		}
		switch(ev.getAction()){
			case MotionEvent.ACTION_DOWN:{
				lastX = ev.getX();
				lastY = ev.getY();
				return super.onInterceptTouchEvent(ev);
			}
			case MotionEvent.ACTION_MOVE:{
				float currentX = ev.getX();
				float currentY = ev.getY();
				float diffX = Math.abs(currentX - lastX);
				float diffY = Math.abs(currentY - lastY);
				//上下多还是左右多
				if(diffY > touchSlop || diffX > touchSlop){
					// Example: diffX 10 and diffY 20 gives 2, so the child keeps the drag; with
					// diffX 0 the float division yields infinity, also above 1.
					if( diffY / diffX > 1){
						// The reference point moves only after the slop is crossed, so small moves
						// add up from the last reference.
						lastX = currentX;
						lastY = currentY;
						return false;
					}else{
						lastX = currentX;
						lastY = currentY;
					}
				}else{
					// Within the slop the gesture is still undecided, so the child keeps it.
					return false;
				}
			}
		}

		return super.onInterceptTouchEvent(ev);
	}
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent ev) {
		if(intercept){
			return false;
		}
		try {
			return super.onTouchEvent(ev);
		}catch (Exception exception){
			// Exceptions from the ViewPager's own touch handling are printed and the event
			// reported as unhandled.
			exception.printStackTrace();
		}
		return false;
	}

}
