/*
 * Runs LinkedIn's OAuth 2 authorization-code login in two steps. connectLinkedIn stores a fresh
 * random state, builds the authorization URL and starts LinkedLoginActivity. When that activity's
 * result comes back, linkedInCallback checks the returned state against the stored one, trades the
 * code and the app credentials for a token, and fetches the profile with that token. It then
 * registers the profile on the platform. mState is static and shared between the two steps, so
 * only the result of the latest connectLinkedIn in this process passes the check.
 */
package com.ralvirix.baseclient.v4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * LinkedIn login through OAuth 2: LinkedLoginActivity shows LinkedIn's authorization page and
 * returns its code, which linkedInCallback trades for a token and the user's profile.
 */
public class LinkedInHelper {

	/**
	 * LinkedLoginActivity catches the redirect by matching URLs that start with this value, and
	 * the same value is sent as redirect_uri in both the authorization and the token request.
	 */
	public static final String CALLBACK_URL = "myapp://linkedin";
	private static final String AUTHORIZATION_URL = "https://www.linkedin.com/uas/oauth2/authorization";
	private static final String ACCESS_TOKEN_URL = "https://www.linkedin.com/uas/oauth2/accessToken";
	private static final String PROFILE_URL = "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,headline,picture-url,email-address)?format=json";

	/** Sent with the authorization request and checked on the way back. */
	private static String mState;

	/**
	 * Runs connectLinkedIn from doInBackground; that method only builds the URL and starts the
	 * activity.
	 */
	public static class ConnectLinkedInTask extends AsyncTask<Void, Void, Void> {
		Activity mActivity;

		public ConnectLinkedInTask(Activity activity) {
			mActivity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			connectLinkedIn(mActivity);
			return null;
		}
	}

	public static void connectLinkedIn(Activity activity) {
		// A new state for each attempt, so a result left over from an older attempt fails the
		// check in linkedInCallback.
		mState = UUID.randomUUID().toString();
		String url = Uri.parse(AUTHORIZATION_URL).buildUpon()
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("client_id", activity.getString(R.string.linkedin_key))
				.appendQueryParameter("scope", "r_basicprofile r_emailaddress")
				.appendQueryParameter("state", mState)
				.appendQueryParameter("redirect_uri", CALLBACK_URL).build().toString();
		Intent intent = new Intent(activity, LinkedLoginActivity.class);
		intent.putExtra(LinkedLoginActivity.IEXTRA_AUTH_URL, url);
		// Request code 0; the caller recognises LinkedIn's answer by resultCode
		// LINKEDIN_ACTIVITY_RESULT and passes its Intent to linkedInCallback.
		activity.startActivityForResult(intent, 0);
	}

	/**
	 * Finishes the login started by connectLinkedIn. The network runs on a worker thread; the
	 * registration and the callback run on the calling thread, which needs a Looper.
	 */
	public static void linkedInCallback(final Context context, final Intent data, final String atcode,
			final AtcodeManager.StringCallback callback) {
		// Built on the calling thread, so both posts below run there.
		final Handler hnd = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!data.getStringExtra("state").equals(mState)) {
						throw new IllegalStateException("linkedin: state mismatch");
					}
					// Building on Uri.EMPTY and taking getEncodedQuery yields a URL-encoded form
					// body such as grant_type=authorization_code&code=...&redirect_uri=....
					String form = Uri.EMPTY.buildUpon()
							.appendQueryParameter("grant_type", "authorization_code")
							.appendQueryParameter("code", data.getStringExtra("code"))
							.appendQueryParameter("redirect_uri", CALLBACK_URL)
							.appendQueryParameter("client_id", context.getString(R.string.linkedin_key))
							.appendQueryParameter("client_secret", context.getString(R.string.linkedin_secret))
							.build().getEncodedQuery();
					// getString throws if the answer has no access_token, and that failure reaches
					// the callback through the catch below.
					String token = new JSONObject(request(ACCESS_TOKEN_URL, null, form)).getString("access_token");
					final JSONObject profile = new JSONObject(request(PROFILE_URL, token, null));

					UserDataManager.LogInLinkedIn(context.getApplicationContext());
					GoogleAnalyticsManager.sendEventToAnalytics(context, atcode, "social_login", "linkedin");
					hnd.post(new Runnable() {
						@Override
						public void run() {
							UserDataManager.registerSocialNet("linkedin", profile, null, context, callback);
						}
					});
				} catch (final Exception ex) {
					Log.e("LinkedInHelper", "linkedInCallback", ex);
					hnd.post(new Runnable() {
						@Override
						public void run() {
							callback.onFailureRequest(ex.toString());
						}
					});
				}
			}
		}).start();
	}

	/** A GET with the bearer token, or a form POST when form is given; returns the body. */
	private static String request(String url, String token, String form) throws Exception {
		// With form given the request becomes a POST through setDoOutput; otherwise it is a GET.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (token != null) {
			connection.setRequestProperty("Authorization", "Bearer " + token);
		}
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		// Any status other than 200 throws before the body is read, with the URL and the status in
		// the message.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IllegalStateException("linkedin: " + url + " answered " + connection.getResponseCode());
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}
}
