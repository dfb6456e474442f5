/*
 * Maps the active network to one of three codes by asking ConnectivityManager for it, checking
 * that it is connected, and then checking whether it is WiFi.
 */
package com.ralvirix.eltrecetv.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection status as a number: 0 not connected, 1 WiFi, 2 mobile.
 */
public class NetworkUtil {
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return TYPE_WIFI;
            }
            // Every connected type other than WiFi ends here, so an Ethernet or other non-WiFi
            // link is also reported as TYPE_MOBILE (2).
            return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }
}
