/*
 * Stand-in for the Google Mobile Ads (AdMob) interstitial service's listener (not rebuilt): every
 * callback does nothing until the app overrides it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
