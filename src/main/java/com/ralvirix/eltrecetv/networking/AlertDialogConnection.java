/*
 * Shows the no-connection layout as an activity that finishes when its OK button is pressed or
 * when a Const.BROADCAST_ALERT_DIALOG broadcast arrives. The receiver is registered in onCreate
 * and unregistered in onDestroy, so it lives exactly as long as the activity.
 */
package com.ralvirix.eltrecetv.networking;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.ralvirix.eltrecetv.R;
import com.ralvirix.eltrecetv.util.Const;

/**
 * The no-connection alert. It closes on its button or when the connection comes back.
 */
public class AlertDialogConnection extends Activity {

    private final BroadcastReceiver reconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_connection);
        findViewById(R.id.alert_connection_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Registered after the layout is set, so a broadcast can only finish an activity whose
        // views exist. The unregister in onDestroy must stay its pair, or the activity would leak
        // the receiver.
        registerReceiver(reconnected, new IntentFilter(Const.BROADCAST_ALERT_DIALOG));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(reconnected);
        super.onDestroy();
    }
}
