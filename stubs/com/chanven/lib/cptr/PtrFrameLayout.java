/*
 * Replacement for the pull-to-refresh library com.chanven.lib.cptr (not served by Maven
 * Central), with the members its callers use. A header sits above one content view; dragging the
 * content down from its top (when the PtrHandler allows) pulls both down, at half the finger's
 * distance. Let go past getOffsetToRefresh() and the refresh begins with the header kept in view
 * until refreshComplete(); let go before it and everything goes back.
 */
package com.chanven.lib.cptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.chanven.lib.cptr.indicator.PtrIndicator;

import java.util.ArrayList;
import java.util.List;

public class PtrFrameLayout extends ViewGroup {
    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;
    /**
     * Finger travel is divided by this fixed 2, with no setter, where the library's PtrIndicator
     * starts at 1.7 and lets the host change it; a 100 px drag moves the views 50 px here.
     */
    private static final float RESISTANCE = 2f;
    private static final float RATIO_TO_REFRESH = 1.2f;

    private View header;
    private View content;
    private PtrHandler ptrHandler;
    private final List<PtrUIHandler> uiHandlers = new ArrayList<>();
    private final PtrIndicator indicator = new PtrIndicator();
    private byte status = PTR_STATUS_INIT;
    private float lastY;
    private boolean dragging;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHeaderView(View view) {
        if (header != null) {
            removeView(header);
        }
        header = view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setPtrHandler(PtrHandler handler) {
        ptrHandler = handler;
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        uiHandlers.add(handler);
    }

    /**
     * With no header, or before it is measured (height 0), this falls back to 60 dp times 1.2,
     * which is 216 px at density 3, where the library takes the threshold from the header height
     * alone.
     */
    public int getOffsetToRefresh() {
        int height = header == null ? 0 : header.getMeasuredHeight();
        return (int) ((height > 0 ? height : 60 * getResources().getDisplayMetrics().density) * RATIO_TO_REFRESH);
    }

    public boolean isRefreshing() {
        return status == PTR_STATUS_LOADING;
    }

    public void refreshComplete() {
        if (status != PTR_STATUS_LOADING) {
            return;
        }
        status = PTR_STATUS_COMPLETE;
        for (PtrUIHandler handler : uiHandlers) {
            handler.onUIRefreshComplete(this);
        }
        // The complete and reset callbacks run back to back and the views jump to the top at once,
        // where the library scrolls the header back and resets only once it reaches the top.
        moveTo(0, false);
        reset();
    }

    private void reset() {
        status = PTR_STATUS_INIT;
        for (PtrUIHandler handler : uiHandlers) {
            handler.onUIReset(this);
        }
    }

    private View content() {
        if (content == null) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                if (getChildAt(i) != header) {
                    content = getChildAt(i);
                    break;
                }
            }
        }
        return content;
    }

    private void moveTo(int position, boolean underTouch) {
        indicator.moveTo(Math.max(0, position));
        for (PtrUIHandler handler : uiHandlers) {
            handler.onUIPositionChange(this, underTouch, status, indicator);
        }
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = (event.getY() - lastY) / RESISTANCE;
                lastY = event.getY();
                int position = indicator.getCurrentPosY();
                boolean pullDown = dy > 0 && (position > 0 || (ptrHandler != null
                        && ptrHandler.checkCanDoRefresh(this, content(), header)));
                if (status != PTR_STATUS_LOADING && (pullDown || (dy < 0 && position > 0))) {
                    if (position == 0 && status == PTR_STATUS_INIT) {
                        status = PTR_STATUS_PREPARE;
                        for (PtrUIHandler handler : uiHandlers) {
                            handler.onUIRefreshPrepare(this);
                        }
                    }
                    dragging = true;
                    moveTo(position + (int) dy, true);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private void release() {
        if (status == PTR_STATUS_PREPARE && indicator.getCurrentPosY() >= getOffsetToRefresh()) {
            status = PTR_STATUS_LOADING;
            for (PtrUIHandler handler : uiHandlers) {
                handler.onUIRefreshBegin(this);
            }
            moveTo(header == null ? 0 : header.getMeasuredHeight(), false);
            if (ptrHandler != null) {
                ptrHandler.onRefreshBegin(this);
            }
        } else if (status != PTR_STATUS_LOADING) {
            moveTo(0, false);
            reset();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childHeightSpec = child == header
                    ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
            child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int offset = indicator.getCurrentPosY();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int top = child == header ? offset - child.getMeasuredHeight() : offset;
            child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
