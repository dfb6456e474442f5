/*
 * Turns an agenda event into a one-shot wake-up alarm that later broadcasts the event to
 * AgendaTimeAlarmReceiver. getWhen finds the event's day through findDay, parses the day name as
 * dd/MM/yy, and sets the hour and minute taken from the event time. getWhen returns 0 when the day
 * is missing or parsing fails. createScheduledNotification schedules only times later than now, so
 * those 0 results are skipped.
 */
package com.ralvirix.baseclient.v4.agenda;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvirix.libs.agenda.AgendaClass;
import com.ralvirix.libs.agenda.AgendaExtraInfo;
import com.ralvirix.libs.utils.AtcodeManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AgendaNotificationManager {

    private static long getWhen(AgendaClass evento) {
        long millis = 0;

        AgendaExtraInfo dayInfo = findDay(evento.getDay());
        if(dayInfo!=null) {
            String fecha = dayInfo.getName();
            Log.d("Agenda", "fecha evento " + fecha + " " + evento.getTime());
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy");
            try {
                Date date = format.parse(fecha);
                Calendar cDate = Calendar.getInstance();
                cDate.setTime(date);
                // Handles both "H:mm" and "HH:mm"; "9:30" gives "9" and substring(2,4) "30", while
                // "10:30" moves both indexes up one to give "10" and "30".
                int horaIndex = 1;
                int minutoIndex = 4;
                if (evento.getTime().length() == 5) {
                    horaIndex++;
                    minutoIndex++;
                }
                String horaEvento = evento.getTime().substring(0, horaIndex);
                String minutosEvento = evento.getTime().substring(horaIndex + 1, minutoIndex);
                cDate.set(Calendar.HOUR, Integer.parseInt(horaEvento));
                cDate.set(Calendar.MINUTE, Integer.parseInt(minutosEvento));
                millis = cDate.getTimeInMillis();
            } catch (Exception e) {
                Log.e("AgendaNotificationManager", "getWhen " + fecha, e);
            }
        }
        return millis;
    }

    /**
     * Returns the first day whose id equals the argument, or null when none does.
     */
    private static AgendaExtraInfo findDay(String day) {
        AgendaExtraInfo ret = null;
        for (AgendaExtraInfo dayAux : AtcodeManager.getDays()) {
            if (dayAux.getId().equals(day)) {
                ret = dayAux;
                break;
            }
        }
        return ret;
    }

    public static void createScheduledNotification(Context context, AgendaClass evento) {
        try {
            long when = getWhen(evento);
            if(when>System.currentTimeMillis()) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(when);
                //Instanciando el programador de intents
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                //Con el intent define el proceso de fondo que lanzará y le pasas el bundle de la misma
                int id = (int) System.currentTimeMillis();//Id distinto para que no se pierda la alarma anterior
                Intent intent = new Intent(context, AgendaTimeAlarmReceiver.class);

                // The event is stored as an extra, and AgendaTimeAlarmReceiver reads it back with
                // getSerializableExtra.
                intent.putExtra("evento", evento);

                // With FLAG_UPDATE_CURRENT, a PendingIntent with the same request code has its
                // extras replaced rather than a second one being made.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                //Set alarm to the given date
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        } catch (Exception ex) {
            Log.e("Agenda", "createScheduledNotification", ex);
        }
    }

}
