/*
 * Stand-in for com.telnovel.tudcsdk.internal.MidCoreWrapper (the sign-in SDK): the one TUDCCenter.
 */
package com.telnovel.tudcsdk.internal;

import com.telnovel.tudcsdk.midcore.TUDCCenter;

public final class MidCoreWrapper {
    private static final TUDCCenter CENTER = new TUDCCenter();

    private MidCoreWrapper() {
    }

    public static TUDCCenter getTUDCInstance() {
        return CENTER;
    }
}
