/*
 * Reacts to connectivity broadcasts: with no connection it opens AlertDialogConnection at most
 * once per full minute, saving the alert time in shared preferences; with a connection it
 * broadcasts BROADCAST_ALERT_DIALOG instead.
 */
package com.ralvirix.eltrecetv.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralvirix.eltrecetv.util.Const;

import java.util.Date;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static final String TAG="ConnectivityChange";
    @Override
    public void onReceive(Context context, Intent intent) {
        int status = NetworkUtil.getConnectivityStatus(context);
        // 0 means no connection
        if (status == 0) {
            SharedPreferences settings=context.getSharedPreferences(Const.PREFERENCES_NAME,Context.MODE_PRIVATE);
            long last_alert=settings.getLong(Const.KEY_ALERT_CONNECTION,0);
            long date_now=new Date().getTime();
            // Whole minutes since the last alert, truncated: 59 s gives 0 and suppresses the
            // alert, 61 s gives 1; a stored 0 means no alert has been shown yet.
            int elapsedTime=(int)((date_now-last_alert)/Const.MINUTESINMILLI);
            if ((elapsedTime>0) || (last_alert==0))
            {
                Intent alert=new Intent(context, AlertDialogConnection.class);
                // A receiver context is not an activity, so starting one needs
                // FLAG_ACTIVITY_NEW_TASK.
                alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(alert);
                SharedPreferences.Editor ed=settings.edit();
                ed.putLong(Const.KEY_ALERT_CONNECTION,date_now);
                ed.apply();
            }
        } else {
            Intent intent1=new Intent(Const.BROADCAST_ALERT_DIALOG);
            context.sendBroadcast(intent1);
        }
    }
}
