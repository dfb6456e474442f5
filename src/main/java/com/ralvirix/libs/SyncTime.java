package com.ralvirix.libs;

import android.content.Context;
import android.util.Log;

import com.ralvirix.libs.utils.SocketSingleton;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Measures the offset between the server's clock and this device's (server - local) over the
 * atcode's socket: sync_time is sent, and sync_time_response carries the server's time, which is
 * taken as the time at the middle of the round trip. The offset is kept in the atcode's shared
 * prefs, so it is known before any Sync of this process.
 */
public class SyncTime {

    public boolean syncTimeFinished = false;
    private long timeSent;

    /**
     * Each call replaces the atcode socket's handler for sync_time_response; the result lands only
     * in shared prefs and in syncTimeFinished.
     */
    public void Sync(final Context context, final String atcode) {
        SocketSingleton socket = SocketSingleton.getInstance(atcode);
        socket.setEventReceiver("sync_time_response", new SocketSingleton.EventReceivedCallback() {
            @Override
            public void onEventReceived(String eventContent) {
                try {
                    JSONObject args = new JSONObject(eventContent).getJSONObject("args");
                    long timeReceived = args.getLong("timeReceived");
                    // The server's timestamp is compared with the midpoint of sending and
                    // receiving: sent 1000, received 1400, timestamp 5000 gives 5000 - 1200 =
                    // 3800.
                    long offset = args.getLong("timestamp") - (timeReceived - (timeReceived - timeSent) / 2);
                    Utilities.saveStringToSharedPrefs(context, atcode, "serverOffset", String.valueOf(offset));
                    syncTimeFinished = true;
                    Log.d("synctime", "offset " + offset);
                } catch (JSONException e) {
                    Log.e("SyncTime", eventContent, e);
                }
            }
        });
        // Read only now, after the handler is set and just before the send, so the round trip
        // covers only the exchange.
        timeSent = System.currentTimeMillis();
        socket.sendOrder("sync_time", "");
    }

    /**
     * 0 when no offset has been stored for this atcode yet or the stored text isn't a number.
     */
    public long getServerOffset(Context context, String atcode) {
        String offset = Utilities.loadStringFromSharedPrefs(context, atcode, "serverOffset");
        try {
            return offset == null ? 0 : Long.parseLong(offset);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
