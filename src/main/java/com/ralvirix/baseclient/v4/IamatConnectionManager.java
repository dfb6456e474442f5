package com.ralvirix.baseclient.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Keeps the network state and the socket state, and tells the current callback when the network
 * connects or disconnects. The callback is replaced by each setConnectionCallback.
 */
public class IamatConnectionManager {

	private static IamatConnectionManager mInstance;
	/**
	 * Static, so there is one callback for the whole process. Setting a new one drops the old, and
	 * null stops notifications.
	 */
	private static ConnectionStateCallback mCallback;
	/**
	 * UNKNOWN until the first broadcast arrives.
	 */
	private static NetworkInfo.State mNetworkState = NetworkInfo.State.UNKNOWN;
	/** 0 disconnected, 1 connected, 2 connecting. */
	private static int mSocketIOState = 0;

	private IamatConnectionManager() {
	}

	/**
	 * The context is not used. All state is static, so the instance holds none.
	 */
	public static synchronized IamatConnectionManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new IamatConnectionManager();
		}
		return mInstance;
	}

	public static void setConnectionCallback(ConnectionStateCallback callback) {
		mCallback = callback;
	}

	public static NetworkInfo.State getNetworkState() {
		return mNetworkState;
	}

	public static int getSocketIOState() {
		return mSocketIOState;
	}

	public static void setSocketIOState(int state) {
		mSocketIOState = state;
	}

	/**
	 * Subclasses override onStateChanged and call super, which records the state in the log.
	 */
	public static class ConnectionStateCallback {
		public void onStateChanged(boolean connected) {
			Log.d("IamatConnectionManager", "connected " + connected);
		}
	}

	/**
	 * Registered for CONNECTIVITY_ACTION, which is sticky, so it reports the current state as soon
	 * as it is registered and then every change.
	 */
	public static class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// No active network counts as disconnected and records DISCONNECTED. The callback is
			// told on every broadcast, even when nothing changed.
			boolean connected = info != null && info.isConnected();
			mNetworkState = info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
			if (mCallback != null) {
				mCallback.onStateChanged(connected);
			}
		}
	}
}
