package com.transsion.fantasyfont.fonts.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing for a horizontal list: space (dp) between items, and edge (dp) before the first and
 * after the last.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final float edge;

    public SpaceItemDecoration(int space, float edge) {
        this.space = space;
        this.edge = edge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        float density = view.getResources().getDisplayMetrics().density;
        int position = parent.getChildAdapterPosition(view);
        int last = state.getItemCount() - 1;
        outRect.left = Math.round((position == 0 ? edge : 0) * density);
        outRect.right = Math.round((position == last ? edge : space) * density);
    }
}
