/*
 * Stand-in for the interstitial ad service's listener (not rebuilt): every callback does nothing
 * until the app overrides it.
 */
package unnamed;

public abstract class InterstitialCallbacks {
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
