/*
 * Replacement for com.byl.datepicker's wheel scrolling listener: onScrollingStarted is told when
 * the user starts turning a wheel, onScrollingFinished when it has settled.
 */
package com.byl.datepicker;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
