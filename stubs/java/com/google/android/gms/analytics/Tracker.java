/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): logs each hit with the screen
 * name it was sent from.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {
    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public synchronized void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", mTrackingId + " " + mScreenName + " " + hit);
    }
}
