/*
 * Wraps logging: debug builds write to Logcat, while release builds drop debug messages and send
 * errors to Crashlytics only when the caller asks.
 */
package com.ralvirix.eltrecetv.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ralvirix.eltrecetv.ElTreceApp;

public class Logger
{
    private static String TAG = "ElTreceApp";


    public static void debug(String message) {
        Logger.debug(message, false);
    }
    private static void debug(String message, boolean toastMessage)

    {
        if (Util.isDebugBuild())
        {
            Log.d(TAG, message);

            if (toastMessage) {
                Context context = ElTreceApp.getAppContext();
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
    public static void error(String tag,String error, Exception ex, boolean crashlytics) {
        if (Util.isDebugBuild())
        {
            // Debug builds ignore the crashlytics flag and only log and print the stack trace.
            Log.e(tag, error + "\n");
            if (ex != null)
                ex.printStackTrace();

        }
        else
        {
            if (crashlytics) {
                // The message is attached as a custom key before the exception is recorded.
                Crashlytics.setString("Error Anotado",error);
                Crashlytics.logException(ex);
            }
        }
    }
}
