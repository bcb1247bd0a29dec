package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.fantasyfont.fonts.util.DensityUtils;

/**
 * Margins of the two-column font grid, matching the card width the adapters compute (16dp at the
 * screen's edges, 8dp between the columns, 8dp below each row). A row spanning the whole grid,
 * such as the header, gets none.
 */
public class AlternatingOffsetDecoration extends RecyclerView.ItemDecoration {
    private final int edge;
    private final int half;
    private final int bottom;

    public AlternatingOffsetDecoration(Context context) {
        edge = DensityUtils.dpToPx(context, 16);
        half = DensityUtils.dpToPx(context, 4);
        bottom = DensityUtils.dpToPx(context, 8);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (!(manager instanceof GridLayoutManager)
                || !(view.getLayoutParams() instanceof GridLayoutManager.LayoutParams)) {
            return;
        }
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        if (params.getSpanSize() == ((GridLayoutManager) manager).getSpanCount()) {
            return;
        }
        boolean first = params.getSpanIndex() == 0;
        outRect.set(first ? edge : half, 0, first ? half : edge, bottom);
    }
}
