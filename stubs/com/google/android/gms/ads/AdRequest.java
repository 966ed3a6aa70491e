/*
 * Stand-in for the Google Mobile Ads (AdMob) interstitial service's request (not rebuilt): it
 * carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
