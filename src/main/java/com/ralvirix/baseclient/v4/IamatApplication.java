package com.ralvirix.baseclient.v4;

import android.app.Application;
import android.content.Context;

/**
 * The interactive client's Application. It keeps the application context for classes that have
 * none at hand, such as the location manager.
 */
public class IamatApplication extends Application {

	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set when the application is created; getAppContext returns null before that.
		mContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return mContext;
	}
}
