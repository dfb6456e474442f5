package com.ralvirix.baseclient.v4;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.Utilities;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push registration: gets this device's push registration id (kept in prefs) and stores it on the
 * platform server as the user's "gcm" setting of an atcode, or clears it there.
 */
public class GCMUtils {

	private static final String SETTING = "gcm";

	/** Registering talks to the push service, so it runs on its own thread. */
	public static void registerGCM(Activity activity, final String atcode) {
		final Context context = activity.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The id is cached in prefs under "APP"/"gcmRegistrationId". Only a missing or
					// empty id makes the blocking register call, which must stay off the main
					// thread.
					String registrationId = Utilities.loadStringFromSharedPrefs(context, "APP", "gcmRegistrationId");
					if (registrationId == null || registrationId.equals("")) {
						registrationId = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.gcm_sender_id));
						Utilities.saveStringToSharedPrefs(context, "APP", "gcmRegistrationId", registrationId);
					}
					// The setting value is a one-element array holding the id. Unregistering sends
					// an empty array instead.
					sendToServer(atcode, new JSONArray().put(registrationId));
				} catch (Exception ex) {
					// Failures are only logged; the caller is never told.
					Log.e("GCMUtils", "registerGCM " + atcode, ex);
				}
			}
		}).start();
	}

	/**
	 * Clears the setting on the server only. The id cached in prefs stays, and registerGCM reuses
	 * it.
	 */
	public static void unregisterPushInServer(Activity activity, String atcode) {
		try {
			sendToServer(atcode, new JSONArray());
		} catch (Exception ex) {
			Log.e("GCMUtils", "unregisterPushInServer " + atcode, ex);
		}
	}

	/**
	 * The body is {"value": [...]}, POSTed to user/atcode/<atcode>/settings/gcm. Only failures are
	 * handled, by logging them.
	 */
	private static void sendToServer(final String atcode, JSONArray value) throws Exception {
		JSONObject json = new JSONObject();
		json.put("value", value);
		ApiCalls.post("user/atcode/" + atcode + "/settings/" + SETTING, new StringEntity(json.toString(), "UTF-8"),
				"application/json", new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
					@Override
					public void onFailure(String response, Throwable error) {
						Log.e("GCMUtils", "push setting of " + atcode, error);
					}
				});
	}
}
