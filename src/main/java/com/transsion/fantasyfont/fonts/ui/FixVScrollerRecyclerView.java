/*
 * RecyclerView that lets its parent take mostly vertical drags and keeps the rest, deciding afresh
 * on each move event from the change since the previous event.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class FixVScrollerRecyclerView extends RecyclerView {

	private int lastX;
	private int lastY;

	public FixVScrollerRecyclerView(Context context) {
		super(context);
	}

	public FixVScrollerRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixVScrollerRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()){
			case MotionEvent.ACTION_DOWN:{
				getParent().requestDisallowInterceptTouchEvent(true);
			}break;
			case MotionEvent.ACTION_MOVE:{
				int deltaX = x - lastX;
				int deltaY = y - lastY;
				// Equal horizontal and vertical deltas fall to the else branch, so ties keep the
				// parent blocked.
				if(Math.abs(deltaX) < Math.abs(deltaY)){//纵向滑动
					getParent().requestDisallowInterceptTouchEvent(false);//允许父控件拦截
				}else{
					getParent().requestDisallowInterceptTouchEvent(true);//禁止父控件拦截
				}
			}break;
		}
		lastX = x;
		lastY = y;

		// Any exception from normal dispatch is swallowed and the event is reported as handled.
		try {
			return super.dispatchTouchEvent(ev);
		}catch (Exception e){
			return true;
		}
	}
}
