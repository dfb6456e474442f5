/*
 * Shows the details of one agenda event, built from the serialized event, day and track passed in
 * the fragment arguments. onCreateView reads those arguments first and then calls
 * findAndInitViews. That method adds one speaker row per speaker, fills in the title, track and
 * description, and formats the start time. Any exception while building the view makes
 * onCreateView inflate the error layout instead. Tapping a speaker photo asks the hosting
 * MainActivity to open that person's section, and all text takes its colour from
 * AtcodeManager.bodyTextColor.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.agenda.AgendaClass;
import com.ralvirix.libs.agenda.AgendaExtraInfo;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Persona;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ShowAgendaDetalleFragment extends BaseFragment{
    /**
     * These three fields are filled from the argument keys "evento", "day" and "track";
     * findAndInitViews reads all three without null checks.
     */
    protected AgendaClass event;
    protected AgendaExtraInfo dayInfo;
    protected AgendaExtraInfo trackInfo;
    protected TextView resumenCharla;
    protected TextView agendaDetalleDia;
    protected TextView agendaEventoTitulo;
    protected TextView agendaEventoTrack;
    protected TextView sinopsisLabel;

    public String getFragmentTag() {
        return "fragmentAgendaDetalle";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v;
        try {
            v = inflater.inflate(R.layout.fragment_agenda_detalle, container, false);
            Bundle bdl = this.getArguments();
            // Without arguments the fields stay null, so findAndInitViews throws; the catch below
            // then shows the error layout.
            if(bdl !=null){
                this.event = (AgendaClass)bdl.getSerializable("evento");
                this.dayInfo = (AgendaExtraInfo)bdl.getSerializable("day");
                this.trackInfo = (AgendaExtraInfo)bdl.getSerializable("track");
            }else{
                Log.d("layout","bdl es null");
            }
            findAndInitViews(v);
        } catch(Exception e) {
            v = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowAgendaDetalleFragment", e);
        }

        return v;

    }

    /**
     * Fills one inflated speaker row. A null speaker shows the event title in the name field, with
     * no photo load and no click listener; the colour is applied in both cases.
     */
    private void setSpeakerData(LinearLayout speakerView, final Persona speaker){
        TextView oradorNombre= (TextView)speakerView.findViewById(R.id.personaNombre);
        TextView oradorCargo= (TextView)speakerView.findViewById(R.id.personaPuesto);
        TextView oradorEmpresa= (TextView)speakerView.findViewById(R.id.personaCompania);
        ImageView usersPhotoBase64 = (ImageView)speakerView.findViewById(R.id.usersPhotoBase64);
        if(speaker != null){
            oradorNombre.setText(speaker.getName());
            oradorCargo.setText(speaker.getPosition());
            oradorEmpresa.setText(speaker.getCompany());

            // The listener captures the final speaker, so each row opens its own person.
            launchImageLoader(speaker,usersPhotoBase64);
            usersPhotoBase64.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPersonaDetalle(speaker);
                }
            });
        }else{
            oradorNombre.setText(event.getTitle());
        }

        // Color.parseColor throws IllegalArgumentException for a string it cannot read; that
        // exception reaches onCreateView's catch.
        int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
        oradorNombre.setTextColor(defColor);
        oradorCargo.setTextColor(defColor);
        oradorEmpresa.setTextColor(defColor);
    }

    /**
     * Needs event, dayInfo and trackInfo to be set, and the inflated layout to contain every id
     * looked up here.
     */
    protected void findAndInitViews (View v){
        resumenCharla = (TextView)v.findViewById(R.id.agendaResumenDeLaCharla);
        agendaDetalleDia = (TextView)v.findViewById(R.id.agendaDetalleDia);
        agendaEventoTitulo = (TextView)v.findViewById(R.id.agendaTituloEvento);
        agendaEventoTrack = (TextView)v.findViewById(R.id.agendaTrackName);
        sinopsisLabel =  (TextView)v.findViewById(R.id.sinopsisLabel);
        // The synopsis label is hidden here, although it is still coloured below.
        sinopsisLabel.setVisibility(View.GONE);
        LinearLayout parent = (LinearLayout)v.findViewById(R.id.speakersContainer);
        ArrayList<Persona> speakers = event.getSpeakers();
        Log.d("agenda","speakers "+speakers.size());
        // An empty speaker list adds no rows. Each row is inflated with a null parent, so addView
        // gives it the container's default layout params.
        if(speakers.size()>0){
            for (int j = 0; j<speakers.size(); j++){
                LinearLayout llo = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.agenda_detalle_speaker_data, null);
                setSpeakerData(llo, speakers.get(j));
                parent.addView(llo);
            }
        }


        resumenCharla.setText(event.getDescription());

        int defColor = Color.parseColor(AtcodeManager.bodyTextColor);

        resumenCharla.setTextColor(defColor);
        sinopsisLabel.setTextColor(defColor);
        agendaEventoTitulo.setTextColor(defColor);
        agendaEventoTrack.setTextColor(defColor);
        agendaDetalleDia.setTextColor(defColor);

        agendaEventoTitulo.setText(event.getTitle());
        agendaEventoTrack.setText(trackInfo.getName());
        Log.d("layout",event.getTime());
        // For a regular day, the day name and the time are joined with "T" and parsed with this
        // pattern, then shown as day, full month name and time.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy'T'HH:mm");
        String superDate = dayInfo.getName()+"T"+event.getTime();
        try {
            // The day name "blank" means the day is unknown, so only the time is parsed and shown,
            // normalised as HH:mm; for example, "9:5" is shown as "09:05".
            if(dayInfo.getName().equals("blank")){
                SimpleDateFormat format1= new SimpleDateFormat("HH:mm");
                superDate = event.getTime();
                Date date = format1.parse(superDate);
                String dateString = format1.format(date);

                agendaDetalleDia.setText(dateString);
            }else{
                Date date = format.parse(superDate);
                SimpleDateFormat formatToShow= new SimpleDateFormat("dd' 'MMMM' 'HH:mm");
                String dateString = formatToShow.format(date);

                agendaDetalleDia.setText(dateString);
            }
        } catch (ParseException e) {
            agendaDetalleDia.setText(dayInfo.getName() + " " + event.getTime());

            e.printStackTrace();
        }
    }

    /**
     * The photo id goes to AtcodeManager.getBitmapFromID, which is given the target ImageView
     * directly.
     */
    protected void launchImageLoader(Persona persona, ImageView personaImage){
        AtcodeManager.getBitmapFromID(this.getActivity(), persona.getPhoto(), personaImage);
    }

    /**
     * Assumes the host is MainActivity; the section string has the form "people?id=" followed by
     * the person's id.
     */
    protected void openPersonaDetalle(Persona persona){
        ((MainActivity)getActivity()).showSection("people?id=" + persona.getId());
    }

    @Override
    public String getFragmentPageName() {
        return "agendaDetallePage";
    }
}
