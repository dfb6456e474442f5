/*
 * Runs createScheduledNotification for each event in the first list given to execute, on a
 * background thread; any further lists are ignored.
 */
package com.ralvirix.baseclient.v4.agenda;

import android.content.Context;
import android.os.AsyncTask;

import com.ralvirix.libs.agenda.AgendaClass;

import java.util.ArrayList;

public class AgendaSchedulerAsyncTask extends AsyncTask<ArrayList<AgendaClass>, Void, Void> {

    Context mContext;
    public AgendaSchedulerAsyncTask(Context context){
        mContext=context;
    }
    @Override
    protected Void doInBackground(ArrayList<AgendaClass>... eventos) {
        for( AgendaClass evento : eventos[0]){
         AgendaNotificationManager.createScheduledNotification(mContext,evento);
        }
        return null;
    }
}
