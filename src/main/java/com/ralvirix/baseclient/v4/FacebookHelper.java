package com.ralvirix.baseclient.v4;

import android.app.Activity;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;

import org.json.JSONArray;

import java.util.Arrays;
import java.util.List;

/**
 * Static helpers for Facebook login and the Graph API through the Facebook SDK. Request
 * callbacks arrive on the main thread.
 */
public class FacebookHelper {

	public static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email", "user_friends");
	public static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

	/**
	 * Reads the Graph "me" user and registers it on the platform as a Facebook user of the atcode;
	 * the callback gets the platform's answer.
	 */
	public static void makeMeRequest(final Session session, final Activity activity,
			final AtcodeManager.StringCallback callback, final String atcode) {
		Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				// The Graph user is null when the request failed. errorOf turns the response's
				// error into the message the callback gets.
				if (user == null) {
					callback.onFailureRequest(errorOf(response));
					return;
				}
				// The login is counted before the platform registration, so the event is sent
				// whatever the registration answers.
				GoogleAnalyticsManager.sendEventToAnalytics(activity, atcode, "social_login", "facebook");
				UserDataManager.registerSocialNet("facebook", user.getInnerJSONObject(), null, activity, callback);
			}
		}).executeAsync();
	}

	/** The callback gets "granted" when the session holds the permission, "declined" otherwise. */
	public static void checkPermissions(Session session, Activity activity, String permission,
			AtcodeManager.StringCallback callback) {
		// Any exception from the session check reaches the callback as its text instead of a
		// verdict.
		try {
			callback.onFinishRequest(session.isPermissionGranted(permission) ? "granted" : "declined");
		} catch (Exception ex) {
			callback.onFailureRequest(ex.toString());
		}
	}

	/** The callback gets the user's friends who use the app, as a JSON array of Graph users. */
	public static void getFriends(Session session, final AtcodeManager.StringCallback callback) {
		Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
			@Override
			public void onCompleted(List<GraphUser> users, Response response) {
				// A null list means the request failed. An empty list is passed on as "[]".
				if (users == null) {
					callback.onFailureRequest(errorOf(response));
					return;
				}
				JSONArray friends = new JSONArray();
				for (GraphUser user : users) {
					friends.put(user.getInnerJSONObject());
				}
				callback.onFinishRequest(friends.toString());
			}
		}).executeAsync();
	}

	/**
	 * The true lets the SDK show its login UI. Only READ_PERMISSIONS are asked for here.
	 */
	public static void connect2Facebook(Activity activity, Session.StatusCallback callback) {
		Session.openActiveSession(activity, true, READ_PERMISSIONS, callback);
	}

	/**
	 * With no response or no error object, the message is the fixed "facebook: no data". Either
	 * way it is logged and returned.
	 */
	private static String errorOf(Response response) {
		FacebookRequestError error = response == null ? null : response.getError();
		String message = error == null ? "facebook: no data" : error.getErrorMessage();
		Log.e("FacebookHelper", message);
		return message;
	}
}
