/*
 * Replacement for com.chanven.lib.cptr (see PtrFrameLayout), under the name its callers use: the
 * header's side of a pull. a: reset, b: pull begins, c: refresh begins, d: refresh complete, and
 * a(frame, touched, status, indicator) on every move.
 */
package com.chanven.lib.cptr;

public interface c_2 {
    void a(PtrFrameLayout frame);

    void b(PtrFrameLayout frame);

    void c(PtrFrameLayout frame);

    void d(PtrFrameLayout frame);

    void a(PtrFrameLayout frame, boolean isUnderTouch, byte status, com.chanven.lib.cptr.a.a_2 indicator);
}
