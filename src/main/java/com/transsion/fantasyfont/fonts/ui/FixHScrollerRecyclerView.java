/*
 * RecyclerView for horizontal lists placed inside a vertically scrolling parent: on each touch it
 * tells the parent whether it may intercept, keeping horizontal drags for itself, and it can scale
 * horizontal fling speed.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class FixHScrollerRecyclerView extends RecyclerView {

	private int lastX;
	private int lastY;
	public FixHScrollerRecyclerView(Context context) {
		super(context);
	}

	public FixHScrollerRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixHScrollerRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()){
			case MotionEvent.ACTION_DOWN:{
				// Blocking the parent on down lets this view see the first move before the parent
				// can steal the gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			}break;
			case MotionEvent.ACTION_MOVE:{
				int deltaX = x - lastX;
				int deltaY = y - lastY;
				// Ties (equal deltas) go to the parent here.
				if(Math.abs(deltaX) > Math.abs(deltaY)){//横向滑动
					getParent().requestDisallowInterceptTouchEvent(true);//禁止父控件拦截
				}else{
					getParent().requestDisallowInterceptTouchEvent(false);//允许父控件拦截
				}
			}break;
		}
		// Positions update on every event, so deltas compare consecutive events rather than the
		// distance from the down point.
		lastX = x;
		lastY = y;
		return super.dispatchTouchEvent(ev);
	}


	private double flingScale = 1.0;

	public void setFlingScale(double flingScale){
		this.flingScale = flingScale;
	}

	@Override
	public boolean fling(int velocityX, int velocityY) {
		// Only horizontal velocity is scaled: with scale 0.5, 4000 px/s becomes 2000; the int cast
		// drops the fraction.
		return super.fling((int) (velocityX * flingScale), velocityY);
	}
}
