/*
 * ListView that draws a copy of the current section header over its rows. After the normal
 * drawing, it finds the nearest pinned-type row at or above the first visible one and draws that
 * row's view at the top. The adapter must implement PinnedSectionListAdapter; otherwise nothing is
 * pinned.
 */
package com.transsion.tudcui.activity.login.phonesel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose section header stays drawn at the top while that section's rows scroll under it.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * The header view last built and the adapter position it shows; -1 means none yet, so the
     * first build has no old view to reuse.
     */
    private View pinnedView;
    private int pinnedPosition = -1;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int header = findHeaderAbove(getFirstVisiblePosition());
        // Nothing is pinned without a header, or when the first visible row is that header and its
        // top is still on screen, since the real row already shows it.
        if (header < 0 || (header == getFirstVisiblePosition() && getChildCount() > 0 && getChildAt(0).getTop() >= 0)) {
            return;
        }
        // The view is rebuilt only when the section changes: it is measured at the list's full
        // width and its own height, then placed at the top.
        if (header != pinnedPosition) {
            pinnedView = getAdapter().getView(header, pinnedPosition < 0 ? null : pinnedView, this);
            pinnedView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
            pinnedPosition = header;
        }
        // Drawn after the children, so it covers the rows scrolling beneath it.
        drawChild(canvas, pinnedView, getDrawingTime());
    }

    private int findHeaderAbove(int position) {
        if (!(getAdapter() instanceof PinnedSectionListAdapter)) {
            return -1;
        }
        PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) getAdapter();
        // Searches back from position, clamped to the last item; an empty adapter starts at -1 and
        // returns -1.
        for (int p = Math.min(position, adapter.getCount() - 1); p >= 0; p--) {
            if (adapter.isItemViewTypePinned(adapter.getItemViewType(p))) {
                return p;
            }
        }
        return -1;
    }
}
