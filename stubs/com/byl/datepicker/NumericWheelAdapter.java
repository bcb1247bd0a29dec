/*
 * Replacement for com.byl.datepicker's NumericWheelAdapter (a date-picker library no registry
 * serves): the numbers min..max in a format.
 */
package com.byl.datepicker;

import java.util.Locale;

public class NumericWheelAdapter {
    private final int min;
    private final int max;
    private final String format;

    public NumericWheelAdapter(int min, int max, String format) {
        this.min = min;
        this.max = max;
        this.format = format;
    }

    public int getItemsCount() {
        return max - min + 1;
    }

    /** Null outside the range. */
    public String getItem(int index) {
        return index < 0 || index >= getItemsCount() ? null : String.format(Locale.US, format, min + index);
    }
}
