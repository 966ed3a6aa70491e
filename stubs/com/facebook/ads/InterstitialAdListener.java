/*
 * Stand-in for the Facebook Audience Network ad service (not rebuilt): the interstitial's
 * listener under the names the app calls; b is the close.
 */
package com.facebook.ads;

public interface InterstitialAdListener {
    void a(Ad ad);

    void b(Ad ad);

    void c(Ad ad);

    void d(Ad ad);

    void e(Ad ad);

    void onError(Ad ad, AdError error);
}
