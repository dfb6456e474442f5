/*
 * Draws a gray divider in an agenda day. With isBigOne true it inflates the divider shown between
 * time groups, which has two horizontal lines and one vertical line. With false it inflates the
 * day divider that has a single horizontal line, which AgendaDayListItem adds before a day's first
 * group.
 */
package com.ralvirix.baseclient.v4.agenda;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ralvirix.baseclient.v4.R;

public class AgendaEventoSeparador extends LinearLayout {

    public AgendaEventoSeparador(Context context, boolean isBigOne) {
        super(context);
        if(isBigOne){
            LayoutInflater.from(context).inflate(R.layout.agenda_evento_separador, this);
            findViewById(R.id.agendaLeftHorizontalLine).setBackgroundColor(getResources().getColor(R.color.grayTransparent1));
            findViewById(R.id.agendaRightHorizontalLine).setBackgroundColor(getResources().getColor(R.color.grayTransparent1));
            findViewById(R.id.agendaVerticalLine).setBackgroundColor(getResources().getColor(R.color.grayTransparent1));
        }else{
            LayoutInflater.from(context).inflate(R.layout.agenda_dia_separador, this);
            findViewById(R.id.agendaDiaHorizontalLine).setBackgroundColor(getResources().getColor(R.color.grayTransparent1));
        }
    }

}
