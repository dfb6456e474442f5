package com.ralvirix.eltrecetv;

import android.content.Context;

import com.comscore.analytics.comScore;
import com.crashlytics.android.Crashlytics;
import com.ralvirix.baseclient.v4.GoogleAnalyticsManager;
import com.ralvirix.baseclient.v4.IamatApplication;
import com.ralvirix.eltrecetv.util.CacheController;
import com.ralvirix.eltrecetv.util.Util;
import com.ralvirix.libs.utils.ImageHelper;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The application: one Application for the channel app and the interactive client it carries
 * (getAppContext is IamatApplication's). Sets up what the screens use before any of them runs.
 */
public class ElTreceApp extends IamatApplication {

    @Override
    public void onCreate() {
        // super comes first so getAppContext is set before the libraries below start.
        super.onCreate();
        Crashlytics.start(this);
        comScore.setAppContext(this);
        // Called only for its side effect; the returned loader is not kept.
        ImageHelper.getImageLoader(this);
        CacheController.setContext(this);
        // setContext runs first, so the cache has the application context before it is cleaned.
        CacheController.cleanSecciones();
        // Image styles the channel's image server renders; the first of each list is the default.
        Util.setDimensions(Arrays.asList(new Util.Dimension(640, 360), new Util.Dimension(320, 180), new Util.Dimension(1280, 720)));
        Util.setCommentImageDimensions(Arrays.asList(new Util.Dimension(60, 60), new Util.Dimension(120, 120)));
        Util.setInteractivoDimensions(Arrays.asList(new Util.Dimension(720, 1280), new Util.Dimension(1080, 1920)));
    }

    /**
     * A screen view: to analytics under the page path and to comScore under its name.
     */
    public static void logView(Context context, String screenName, String gaPath, String comscoreName) {
        // screenName fills the atcode argument, so the analytics screen is screenName/gaPath. For
        // example "home" and "main" give "home/main".
        GoogleAnalyticsManager.sendViewToAnalytics(context, screenName, gaPath);
        HashMap<String, String> labels = new HashMap<>();
        labels.put("name", comscoreName);
        comScore.view(labels);
    }

    /**
     * Sent only when the current atcode has an analytics property id.
     */
    public static void EventAnalytics(Context context, String category, String action, String label) {
        GoogleAnalyticsManager.sendEventToAnalytics(context, category, action, label);
    }
}
