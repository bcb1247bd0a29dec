/*
 * Replacement for the pull-to-refresh library com.chanven.lib.cptr (not served by Maven
 * Central), under the names its callers use: what the host decides and does on a pull.
 */
package com.chanven.lib.cptr;

import android.view.View;

public interface PtrHandler {
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    void onRefreshBegin(PtrFrameLayout frame);
}
