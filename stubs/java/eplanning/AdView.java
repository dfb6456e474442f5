// Stand-in for the e-planning ads SDK (an ad service, not rebuilt): a view that holds a placement.
// It requests nothing; loadAd answers at once that no ad could be had.
package eplanning;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public abstract class AdView extends FrameLayout {
    private String placementID;
    private AdListener adListener;
    protected final Map<String, String> keywords = new HashMap<>();

    protected AdView(Context context) {
        super(context);
    }

    public String getPlacementID() {
        return placementID;
    }

    public void setPlacementID(String placementID) {
        this.placementID = placementID;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void addCustomKeywords(String key, String value) {
        keywords.put(key, value);
    }

    /** No ad service is reachable here: the request fails on the main thread, as the SDK reports it. */
    public boolean loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdRequestFailed(AdView.this);
                }
            }
        });
        return false;
    }
}
