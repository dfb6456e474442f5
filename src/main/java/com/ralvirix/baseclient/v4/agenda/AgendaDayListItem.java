/*
 * Builds the block for one agenda day: a header with the day number and month, followed by that
 * day's events grouped by start time. The constructor inflates the day layout, keeps the day info
 * and the map from time keys to events, and then calls findAndInitViews to fill everything in.
 * That method first fills the header and works out whether the date is today, then sorts the time
 * keys in time order. It then appends a small separator, the event rows of each time group, and a
 * large separator between groups. The today flag is passed to every event row so that a row can
 * use the current-hour layout.
 */
package com.ralvirix.baseclient.v4.agenda;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.agenda.AgendaClass;
import com.ralvirix.libs.agenda.AgendaExtraInfo;
import com.ralvirix.libs.utils.AtcodeManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class AgendaDayListItem extends LinearLayout {

    protected TextView agendaDia;
    protected TextView agendaMes;
    protected AgendaExtraInfo dayInfo;
    /**
     * Holds the caller's own map, not a copy; keys are times parsed as "HH:mm" when sorting, and
     * each value lists the events at that time.
     */
    protected HashMap<String, ArrayList<AgendaClass>> hoursMap;
    protected LinearLayout eventsContainer;
    protected Context context;

    public AgendaDayListItem(Context context, HashMap<String, ArrayList<AgendaClass>> daysMap, AgendaExtraInfo dayInfo) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.agenda_evento_list_dia, this);
        this.dayInfo = dayInfo;
        this.context = context;

        hoursMap = daysMap;
        findAndInitViews();
    }

    protected void findAndInitViews(){
        boolean today=false;
        agendaDia = (TextView) findViewById(R.id.eventoDia);
        agendaMes = (TextView) findViewById(R.id.eventoMes);
        eventsContainer = (LinearLayout) findViewById(R.id.horasContainer);

        int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
        agendaDia.setTextColor(defColor);
        agendaMes.setTextColor(defColor);

        // A day id of "0" shrinks both header views to 0 px wide and 10 px high, so the day shows
        // no date, only a small gap.
        if(dayInfo.getId().equals("0")){
            agendaDia.setLayoutParams(new LayoutParams(0, 10));
            agendaMes.setLayoutParams(new LayoutParams(0, 10));
        }else {
            String fecha = dayInfo.getName();
            Log.d("layout",fecha);
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy");
            try {
                Date date = format.parse(fecha);
                Calendar now = Calendar.getInstance();
                // Compares only day of month and month, so "05/03/24" counts as today on any 5
                // March, whatever the year.
                if( (date.getDate()==now.get(Calendar.DATE)) && (date.getMonth()==now.get(Calendar.MONTH) )){
                    today=true;
                }
                Log.d("AGENDA",date.toString());
                // Pads one-digit days, so 5 becomes "05".
                String int_day = date.getDate()+"";
                if(int_day.length()==1){
                    int_day = "0"+int_day;
                }

                // A pattern of four or more M letters gives the full month name in the default
                // locale.
                SimpleDateFormat month_date = new SimpleDateFormat("MMMMMMMMMMM");
                String month_name = month_date.format(date);

                agendaDia.setText(int_day);
                agendaMes.setText(month_name);
            } catch (ParseException e) {
                e.printStackTrace();
                if(fecha.length()>0){
                    agendaDia.setText(fecha);
                    agendaDia.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
                    this.removeView(agendaMes);
                }else {
                    this.removeView(agendaDia);
                    this.removeView(agendaMes);
                }
            }
        }

        Set<String> keys = hoursMap.keySet();

        ArrayList<String> keysArray = new ArrayList<String>();
        for(String keyAux : keys){
            keysArray.add(keyAux);
        }

        // Ordenando las horas
        Collections.sort(keysArray, new Comparator<String>() {
            @Override public int compare(String object1, String object2) {
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                int res=-1;
                try {
                    Date date1 = format.parse(object1);
                    Date date2 = format.parse(object2);
                    if(date1.before(date2)){
                        res=-1;
                    }else{
                        res=1;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return res;
            }
        });

        int keySize=keys.size();
        int i=0;
        // Separador inicial
        eventsContainer.addView(new AgendaEventoSeparador(context, false));
        for(String key : keysArray){
            ArrayList<AgendaClass> hoursList = hoursMap.get(key);
            // Only the first event of a time group shows its time; with two events at "10:00", the
            // first row shows "10:00" and the second shows none.
            boolean isFirst = true;
            for(AgendaClass eventAux : hoursList){
                AgendaEventoListItem event = new AgendaEventoListItem(context, eventAux, isFirst, today);
                eventsContainer.addView(event);
                if(isFirst){
                    isFirst = false;
                }
            }
            // Y el de si no es el ultimo
            if(++i!=keySize)eventsContainer.addView(new AgendaEventoSeparador(context, true));
        }
    }

}
