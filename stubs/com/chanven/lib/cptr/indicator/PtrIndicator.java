/*
 * Replacement for com.chanven.lib.cptr (see PtrFrameLayout): the pull's offset,
 * getCurrentPosY() the current one and getLastPosY() the one before.
 */
package com.chanven.lib.cptr.indicator;

public class PtrIndicator {
    private int current;
    private int last;

    public void moveTo(int position) {
        last = current;
        current = position;
    }

    public int getCurrentPosY() {
        return current;
    }

    public int getLastPosY() {
        return last;
    }
}
