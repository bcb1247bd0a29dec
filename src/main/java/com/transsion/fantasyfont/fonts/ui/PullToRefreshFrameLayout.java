package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.chanven.lib.cptr.PtrFrameLayout;

/**
 * The pull-to-refresh frame of the font lists, with PullToRefreshDefaultHeader as its header.
 */
public class PullToRefreshFrameLayout extends PtrFrameLayout {

    public PullToRefreshFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        PullToRefreshDefaultHeader header = new PullToRefreshDefaultHeader(context);
        setHeaderView(header);
        addPtrUIHandler(header);
    }
}
