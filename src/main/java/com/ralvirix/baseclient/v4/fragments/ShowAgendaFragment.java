/*
 * Lists the agenda grouped by day and then by time. findAndInitViews turns
 * AtcodeManager.getAgenda() into a map of day, then time, then events. It then walks
 * AtcodeManager.getDays() in order and adds one AgendaDayListItem for each day that has events.
 * refreshFragment reruns the same build on the stored root view.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.agenda.AgendaDayListItem;
import com.ralvirix.libs.agenda.AgendaClass;
import com.ralvirix.libs.agenda.AgendaExtraInfo;
import com.ralvirix.libs.utils.AtcodeManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ShowAgendaFragment extends BaseFragment{
    /**
     * Kept so that refreshFragment can rebuild into the same view. After a failed creation it
     * holds the error layout, and the refresh then fails and is logged.
     */
    private View mView;

    public String getFragmentTag() {
        return "fragmentAgenda";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            mView = inflater.inflate(R.layout.fragment_show_agenda, container, false);
            findAndInitViews(mView);
            return mView;
        } catch(Exception e) {
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowAboutFragment", e);
            return mView;
        }

    }

    @Override
    public String getFragmentPageName() {
        return "agendaPage";
    }

    protected void findAndInitViews(View v) {
        // Events with the same getDay() and getTime() share one list in agenda order; for example,
        // A and B at d1 09:00 and C at d2 10:00 give {d1: {09:00: [A, B]}, d2: {10:00: [C]}}.
        HashMap<String, HashMap<String, ArrayList<AgendaClass>>> eventsMap = new HashMap<String, HashMap<String, ArrayList<AgendaClass>>>();
        LinearLayout daysContainer = (LinearLayout) v.findViewById(R.id.daysContainer);
        // Clearing the container first makes a rerun replace the day items rather than append to
        // them.
        daysContainer.removeAllViews();
        ArrayList<AgendaClass> eventList = AtcodeManager.getAgenda();
        for (AgendaClass evento : eventList) {
            HashMap<String, ArrayList<AgendaClass>> auxDia = eventsMap.get(evento.getDay());
            ArrayList<AgendaClass> auxHora;

            if (auxDia != null) {
                auxHora = auxDia.get(evento.getTime());
                if (auxHora != null) {
                    auxHora.add(evento);
                } else {
                    auxHora = new ArrayList<AgendaClass>();
                    auxHora.add(evento);
                    auxDia.put(evento.getTime(), auxHora);
                }
            } else {
                // A day not yet seen gets a fresh time map, and the event becomes the first entry
                // of its time slot.
                auxDia = new HashMap<String, ArrayList<AgendaClass>>();
                auxHora = auxDia.get(evento.getTime());
                if (auxHora != null) {
                    auxHora.add(evento);
                } else {
                    auxHora = new ArrayList<AgendaClass>();
                    auxHora.add(evento);
                    auxDia.put(evento.getTime(), auxHora);
                }
                eventsMap.put(evento.getDay(), auxDia);
            }
        }

        ArrayList<AgendaExtraInfo> daysList = AtcodeManager.getDays();

        // Days are matched by getId() against the events' getDay() keys. Days without events add
        // nothing, and events whose day is not in this list are never shown.
        for (AgendaExtraInfo auxInfo : daysList) {
            HashMap<String, ArrayList<AgendaClass>> dayAux = eventsMap.get(auxInfo.getId());
            if(dayAux != null){
                AgendaDayListItem dayListItem = new AgendaDayListItem(getActivity(), dayAux, auxInfo);
                daysContainer.addView(dayListItem);
            }
        }
    }

    /**
     * Rebuilds the day items in the container, replacing the ones shown before.
     */
    @Override
    public void refreshFragment(){
        // A failure while rebuilding is only logged, and the base refresh still runs.
        try {
            findAndInitViews(mView);
        } catch(Exception e) {
            Log.e("RefreshError", "ShowAgendaFragment", e);
        }
        super.refreshFragment();
    }
}
