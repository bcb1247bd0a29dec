/*
 * Replacement for com.chanven.lib.cptr (see PtrFrameLayout): the header's side of a pull.
 * onUIReset, onUIRefreshPrepare (pull begins), onUIRefreshBegin, onUIRefreshComplete, and
 * onUIPositionChange on every move.
 */
package com.chanven.lib.cptr;

import com.chanven.lib.cptr.indicator.PtrIndicator;

public interface PtrUIHandler {
    void onUIReset(PtrFrameLayout frame);

    void onUIRefreshPrepare(PtrFrameLayout frame);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);

    void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator);
}
