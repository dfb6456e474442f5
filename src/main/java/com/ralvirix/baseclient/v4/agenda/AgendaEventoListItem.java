/*
 * Builds one event row in an agenda day. The constructor picks the current-hour layout only when
 * the day is today and the event's hour matches the present hour; otherwise it uses the normal
 * layout. findAndInitViews then fills in the time, speakers, title and track colour, and adds a
 * click listener. On a click the event is handed to MainActivity, so the Context given to the
 * constructor has to be that activity.
 */
package com.ralvirix.baseclient.v4.agenda;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.agenda.AgendaClass;
import com.ralvirix.libs.agenda.AgendaExtraInfo;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Persona;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AgendaEventoListItem extends LinearLayout {

    private AgendaClass event;
    private Context context;
    private boolean showTime;

    public AgendaEventoListItem(Context context, AgendaClass event, boolean showTime, boolean today) {
        super(context);
        this.context=context;
        this.showTime = showTime;
        this.event = event;
        Log.d("AGENDA","event "+event.getTime());
        Log.d("AGENDA","today "+today);
        if(today){
            Date now = new Date();
            // "H" gives the hour without padding, such as "14", and this is compared with the
            // first two characters of the event time, so "14:30" matches while the clock reads
            // 14:xx.
            SimpleDateFormat sdf = new SimpleDateFormat("H");
            String horaActual = sdf.format(now);

            Log.d("AGENDA","horaActual "+horaActual);
            String horaEvento=event.getTime().substring(0,2);
            Log.d("AGENDA","horaEvento "+horaEvento);

            if(horaActual.equals(horaEvento)){
                LayoutInflater.from(context).inflate(R.layout.agenda_evento_list_hora_current, this);
            }else{
                LayoutInflater.from(context).inflate(R.layout.agenda_evento_list_hora, this);
            }
        }else{
            LayoutInflater.from(context).inflate(R.layout.agenda_evento_list_hora, this);
        }
        this.findAndInitViews();
    }

    private void findAndInitViews(){

        int defColor = Color.parseColor(AtcodeManager.bodyTextColor);

        findViewById(R.id.agendaHoraVerticalLine).setBackgroundColor(getResources().getColor(R.color.grayTransparent1));

        TextView horaEvento = (TextView) findViewById(R.id.agendaEventoHora);
        TextView oradorEvento = (TextView) findViewById(R.id.eventoOrador);
        TextView tituloEvento = (TextView) findViewById(R.id.eventoNombre);
        LinearLayout eventoDetalle = (LinearLayout) findViewById(R.id.eventoDetalle);
        TextView trackName = (TextView) findViewById(R.id.trackName);

        // When showTime is false the time view is given an empty string, so its column stays but
        // is blank.
        String time="";
        if(showTime){
            time = event.getTime();
        }
        horaEvento.setText(time);
        horaEvento.setTextColor(defColor);

        // Speaker names are joined with " - " and the last three characters are then cut off; for
        // speakers A and B, "A - B - " becomes "A - B".
        String speakersSTR = "";
        ArrayList<Persona> speakers = event.getSpeakers();
        if(speakers!=null){
            for(int j=0; j<speakers.size();j++){
                speakersSTR=speakersSTR+speakers.get(j).getName()+" - ";
            }
            if(speakersSTR.length()>3)
                speakersSTR = speakersSTR.substring(0,speakersSTR.length()-3);
        }
        // The speaker view is made visible only when there is speaker text; otherwise its
        // visibility stays as set in the layout.
        if(!speakersSTR.equals("")){
            oradorEvento.setText(speakersSTR);
            oradorEvento.setVisibility(View.VISIBLE);
        }
        oradorEvento.setTextColor(defColor);

        String eventName = event.getTitle();
        tituloEvento.setText(eventName);
        tituloEvento.setTextColor(defColor);

        Log.d("Agenda","isThereTracks "+AtcodeManager.isThereTracks());
        // The loop does not stop at the first match, so if several tracks share the event's track
        // id, the last one is used.
        if(AtcodeManager.isThereTracks()){
            ArrayList<AgendaExtraInfo> tracks = AtcodeManager.getTracks();
            AgendaExtraInfo track = null;
            for(AgendaExtraInfo trackAux : tracks){
                Log.d("Agenda","track id "+trackAux.getId());
                Log.d("Agenda","event track id "+event.getTrack());
                if(trackAux.getId().equals(event.getTrack())) {
                    track = trackAux;
                }
            }
            if(track!=null){
                // The track's extra value gets a "#" in front before parsing, so "FF8800" is read
                // as "#FF8800".
                eventoDetalle.setBackgroundColor(Color.parseColor("#"+track.getExtra()));
                trackName.setText(track.getName());
                trackName.setTextColor(defColor);
                trackName.setVisibility(VISIBLE);
            }
        }

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openThisEvent();
            }
        });
    }

    /**
     * Casts the constructor's Context to MainActivity; any other Context throws ClassCastException
     * when the row is clicked.
     */
    protected void openThisEvent(){
        ((MainActivity) context).openThatEvent(event);
    }
}
