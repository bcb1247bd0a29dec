/*
 * Replacement for com.byl.datepicker's numeric wheel adapter (a date-picker library no registry
 * serves, kept under the shrunk name its callers use): the numbers min..max in a format.
 */
package com.byl.datepicker;

import java.util.Locale;

public class a_2 {
    private final int min;
    private final int max;
    private final String format;

    public a_2(int min, int max, String format) {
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
