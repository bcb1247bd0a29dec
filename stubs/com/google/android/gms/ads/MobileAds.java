/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt): initialising does nothing and no
 * ad ever fills.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
