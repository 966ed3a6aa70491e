/*
 * Stand-in for the interstitial ad service's request (not rebuilt): it carries nothing.
 */
package unnamed;

public class InterstitialRequest {
    public static class Builder {
        public InterstitialRequest build() {
            return new InterstitialRequest();
        }
    }
}
