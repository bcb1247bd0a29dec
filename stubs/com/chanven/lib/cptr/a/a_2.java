/*
 * Replacement for com.chanven.lib.cptr (see PtrFrameLayout), under the name its callers use: the
 * pull's offset, k() the current one and j() the one before.
 */
package com.chanven.lib.cptr.a;

public class a_2 {
    private int current;
    private int last;

    public void moveTo(int position) {
        last = current;
        current = position;
    }

    public int k() {
        return current;
    }

    public int j() {
        return last;
    }
}
