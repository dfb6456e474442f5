/*
 * Handles the agenda alarm broadcast by reading the event extra and posting a notification for it.
 * createNotification sets the title, the event title, the default sound, vibration, and expanded
 * text made of the speaker name and the description. Tapping the notification opens MainActivity.
 * When the speaker has a photo id, the notification is posted only after the bitmap callback
 * returns a non-null image; otherwise it is posted at once. Every notification uses id 2, so a new
 * one replaces the one shown before.
 */
package com.ralvirix.baseclient.v4.agenda;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.agenda.AgendaClass;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;

public class AgendaTimeAlarmReceiver extends BroadcastReceiver {



    public static Notification createNotification(Context context, Bitmap largeIcon, AgendaClass evento){
        // The vibrate pattern alternates off and on times in milliseconds: start at once, vibrate
        // 500, pause 200, vibrate 500.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getString(R.string.agenda_notification_title))
                .setContentText(evento.getTitle())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{0, 500, 200, 500})
                .setAutoCancel(true);

        if(largeIcon!=null){
            mBuilder.setLargeIcon(largeIcon);
        }

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        // The expanded text is the speaker name plus a space, followed by the description; without
        // a speaker it is only the description.
        String description = "";
        if(evento.getSpeaker()!=null){
            description = evento.getSpeaker().getName()+" ";
        }
        description+= evento.getDescription();
        style.bigText(description);
        mBuilder.setStyle(style);

        Intent resultIntent = new Intent(context, MainActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent that opens MainActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        return mBuilder.build();
    }

    @Override
    public void onReceive(Context context, Intent paramIntent) {
        Log.d("Agenda", "AgendaTimeAlarmReceiver.onReceive");
        final AgendaClass evento = (AgendaClass) paramIntent.getSerializableExtra("evento");

        Log.d("Agenda", "AgendaTimeAlarmReceiver - evento existe " + (evento != null));
        if(evento!=null){
            Log.d("Agenda", "evento recibido "+evento.getTitle());
            final NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if(hasSpeaker(evento)){
                //Obteniendo el panelista
                String photoID = evento.getSpeaker().getPhoto();
                final Context mcontext = context;
                // The notification is posted from the callback, so a null bitmap from a failed
                // image fetch means no notification is shown for that event.
                ImageHelper.getBitmapFromID(context,photoID,new AtcodeManager.BitmapCallback() {
                    @Override
                    public void onFinishRequest(Bitmap bitmap) {
                        if(bitmap!=null){
                           Notification not = createNotification(mcontext,bitmap,evento);
                            mNotifyMgr.notify(2,not);
                        }
                    }
                });
            }else{
                Notification not = createNotification(context,null,evento);
                mNotifyMgr.notify(2,not);
            }

        }
    }

    /**
     * True only when the event has a speaker whose photo id is neither null nor empty; this
     * decides whether an image is fetched before posting.
     */
    private boolean hasSpeaker(AgendaClass evento){
        boolean ret = false;
        if(evento!=null){
            if(evento.getSpeaker()!=null){
                if(evento.getSpeaker().getPhoto()!=null){
                    if(!evento.getSpeaker().getPhoto().equals("")){
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }



}
