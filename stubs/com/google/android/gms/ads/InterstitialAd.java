/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt): no ad ever fills.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Loading always ends in onAdFailedToLoad(ERROR_CODE_NO_FILL), on the main thread. */
public final class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.noFill(listener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
