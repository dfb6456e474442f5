/*
 * Draws an agenda separator. With isBigOne it inflates the event separator and tints its two
 * horizontal lines and one vertical line. Otherwise it inflates the day separator and tints its
 * single line. Every tinted line uses the sliderTransparent color.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ralvirix.baseclient.v4.R;

public class AgendaEventoSeparador extends LinearLayout{
    public AgendaEventoSeparador(Context context,boolean isBigOne) {
		super(context);
		if (isBigOne) {
			// Inflating with this as the root attaches the children directly, which is why
			// findViewById can reach the lines right after.
			LayoutInflater.from(context).inflate(R.layout.agenda_evento_separador, this );
			findViewById(R.id.agendaLeftHorizontalLine).setBackgroundColor(getResources().getColor(R.color.sliderTransparent));
			findViewById(R.id.agendaRightHorizontalLine).setBackgroundColor(getResources().getColor(R.color.sliderTransparent));
			findViewById(R.id.agendaVerticalLine).setBackgroundColor(getResources().getColor(R.color.sliderTransparent));
		} else {
			LayoutInflater.from(context).inflate(R.layout.agenda_dia_separador, this );
			findViewById(R.id.agendaDiaHorizontalLine).setBackgroundColor(getResources().getColor(R.color.sliderTransparent));
		}
	}
    
}
