// Stand-in for the e-planning ads SDK (an ad service, not rebuilt): a banner of a given size.
package eplanning;

import android.content.Context;

public class BannerAdView extends AdView {
    private boolean shouldServePSAs;
    private boolean opensNativeBrowser;

    public BannerAdView(Context context) {
        super(context);
    }

    private int adWidth;
    private int adHeight;

    /** The size of the ads asked for; the view keeps no size until an ad loads, and none does. */
    public void setAdSize(int width, int height) {
        adWidth = width;
        adHeight = height;
    }

    public void setShouldServePSAs(boolean shouldServePSAs) {
        this.shouldServePSAs = shouldServePSAs;
    }

    public void setOpensNativeBrowser(boolean opensNativeBrowser) {
        this.opensNativeBrowser = opensNativeBrowser;
    }
}
