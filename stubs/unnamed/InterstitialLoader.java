/*
 * Stand-in for the interstitial ad service (not rebuilt): no network and nothing shown. A load
 * completes at once; show reports the ad opened and closed, so the app's reload-after-close runs.
 */
package unnamed;

import android.content.Context;

public class InterstitialLoader {
    private InterstitialCallbacks listener;
    private boolean loaded;

    public InterstitialLoader(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // No network here, so the unit id selects nothing.
    }

    public void setAdListener(InterstitialCallbacks listener) {
        this.listener = listener;
    }

    public void loadAd(InterstitialRequest request) {
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
