package com.ralvirix.baseclient.v4;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvirix.libs.utils.AtcodeManager;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Sends events and screen views to the Google Analytics property of the current atcode (its
 * "analytics.ga.android_id"). Callers run on the UI thread, timers and workers alike, so the
 * trackers are shared under a lock. Without a property id nothing is sent.
 */
public class GoogleAnalyticsManager {

	/**
	 * One tracker per property id, created on first use. Only getTracker touches the map, under
	 * the class lock.
	 */
	private static final HashMap<String, Tracker> mTrackers = new HashMap<String, Tracker>();

	public static void sendEventToAnalytics(Context context, String category, String action, String label) {
		Tracker tracker = getTracker(context);
		if (tracker != null) {
			tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		}
	}

	public static void sendViewToAnalytics(Context context, String atcode, String pageName) {
		Tracker tracker = getTracker(context);
		if (tracker != null) {
			// The screen name and its hit go together, so no other view can slip in between.
			synchronized (tracker) {
				tracker.setScreenName(atcode + "/" + pageName);
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}
	}

	/**
	 * The property id is looked up on every call, so a change of atcode changes the property. A
	 * null context, missing info or empty id gives null, and callers then send nothing.
	 */
	private static synchronized Tracker getTracker(Context context) {
		if (context == null) {
			return null;
		}
		JSONObject atcodeInfo = AtcodeManager.getAtcodeInfo(context);
		JSONObject analytics = atcodeInfo == null ? null : atcodeInfo.optJSONObject("analytics");
		JSONObject ga = analytics == null ? null : analytics.optJSONObject("ga");
		String trackingId = ga == null ? "" : ga.optString("android_id");
		if (trackingId.equals("")) {
			return null;
		}
		Tracker tracker = mTrackers.get(trackingId);
		if (tracker == null) {
			// The application context keeps the analytics instance from holding on to an activity.
			tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(trackingId);
			mTrackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
