/*
 * Stand-in for comScore's analytics library (its old static API; not served by a public
 * registry). An analytics service is not rebuilt: this plain stand-in keeps whether the app is in
 * the foreground and logs each page view.
 */
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public final class comScore {
    private static volatile boolean sForeground;

    private comScore() {
    }

    public static void setAppContext(Context context) {
        Log.i("comScore", "app " + context.getPackageName());
    }

    public static void onEnterForeground() {
        sForeground = true;
    }

    public static void onExitForeground() {
        sForeground = false;
    }

    public static void view(HashMap<String, String> labels) {
        Log.i("comScore", "view " + labels + (sForeground ? "" : " (background)"));
    }
}
