// Stand-in for the e-planning ads SDK (an ad service, not rebuilt): the listener the app hands to a
// banner. Called members only.
package eplanning;

public interface AdListener {
    void onAdLoaded(AdView adView);

    void onAdRequestFailed(AdView adView);

    void onAdExpanded(AdView adView);

    void onAdCollapsed(AdView adView);

    void onAdClicked(AdView adView);
}
