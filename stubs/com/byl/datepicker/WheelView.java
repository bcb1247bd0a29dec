/*
 * Replacement for com.byl.datepicker.WheelView (a date-picker library no registry serves): a
 * vertical wheel of a NumericWheelAdapter's items; dragging turns it an item per row height, and
 * the scrolling listeners hear when a drag starts and when the wheel settles.
 */
package com.byl.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnWheelScrollListener> listeners = new ArrayList<>();
    private NumericWheelAdapter adapter;
    private int currentItem;
    private float downY;
    private int downItem;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        if (adapter != null && index >= 0 && index < adapter.getItemsCount()) {
            currentItem = index;
            invalidate();
        }
    }

    /** Adds a scrolling listener. */
    public void addScrollingListener(OnWheelScrollListener listener) {
        listeners.add(listener);
    }

    private float rowHeight() {
        return getHeight() / (float) VISIBLE_ITEMS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null) {
            return;
        }
        float row = rowHeight();
        for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
            String text = adapter.getItem(currentItem + i);
            if (text != null) {
                paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
                float y = (VISIBLE_ITEMS / 2 + i) * row + row / 2 - (paint.descent() + paint.ascent()) / 2;
                canvas.drawText(text, getWidth() / 2f, y, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downItem = currentItem;
                for (OnWheelScrollListener listener : listeners) {
                    listener.onScrollingStarted(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // In this stub a drag jumps straight to the item under the finger, one item per
                // row height, with no fling or animated settling. The library's wheel scrolls
                // smoothly and keeps turning after a fling before it settles.
                setCurrentItem(Math.max(0, Math.min(adapter.getItemsCount() - 1,
                        downItem + Math.round((downY - event.getY()) / rowHeight()))));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                for (OnWheelScrollListener listener : listeners) {
                    listener.onScrollingFinished(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
