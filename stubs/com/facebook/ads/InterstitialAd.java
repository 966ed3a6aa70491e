/*
 * Stand-in for the Facebook Audience Network ad service (not rebuilt): no network and nothing
 * shown. a() loads at once, b() tells whether an ad is loaded, c() shows it, which reports the
 * close (listener b) at once.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void a() {
        loaded = true;
    }

    public boolean b() {
        return loaded;
    }

    public void c() {
        loaded = false;
        if (listener != null) {
            listener.b(this);
        }
    }
}
