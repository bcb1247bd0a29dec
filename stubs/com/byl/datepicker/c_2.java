/*
 * Replacement for com.byl.datepicker's wheel scrolling listener (shrunk name kept): a is told when
 * the user starts turning a wheel, b when it has settled.
 */
package com.byl.datepicker;

public interface c_2 {
    void a(WheelView wheel);

    void b(WheelView wheel);
}
