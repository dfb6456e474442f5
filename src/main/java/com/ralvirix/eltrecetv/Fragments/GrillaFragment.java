/*
 * Lists one schedule day, passed in as a serialized GrillaDiaModel. newInstance stores the day in
 * the arguments, and onCreateView inflates one row per event into a LinearLayout, with the event's
 * start time, title and image.
 */
package com.ralvirix.eltrecetv.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvirix.eltrecetv.R;
import com.ralvirix.eltrecetv.models.GrillaDiaEventoModel;
import com.ralvirix.eltrecetv.models.GrillaDiaModel;
import com.ralvirix.eltrecetv.util.Const;
import com.ralvirix.eltrecetv.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One day of the schedule: each programme's start time, image and title.
 */
public class GrillaFragment extends Fragment {

    /**
     * The day travels inside the arguments Bundle, so GrillaDiaModel must be Serializable.
     */
    public static Fragment newInstance(GrillaDiaModel dia) {
        GrillaFragment fragment = new GrillaFragment();
        Bundle args = new Bundle();
        args.putSerializable(Const.KEY_GRILLA_DIA, dia);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grilla, container, false);
        LinearLayout lista = (LinearLayout) view.findViewById(R.id.grilla_lista);
        GrillaDiaModel dia = (GrillaDiaModel) getArguments().getSerializable(Const.KEY_GRILLA_DIA);
        // Times are shown in 24-hour HH:mm; no time zone is set, so the device's default one
        // applies.
        SimpleDateFormat hora = new SimpleDateFormat("HH:mm", new Locale("es", "ES"));
        int width = (int) getResources().getDimension(R.dimen.grilla_programas_item_imagen_width);
        // The image size comes from the row image's width dimension resource, not from the screen
        // width as in ContenidoFragment.
        String base = getString(R.string.image_base_dimension_url).replace("_dimension_", Util.getDimension(getActivity(), width));
        // A null event list yields an empty day instead of a NullPointerException.
        for (int i = 0; dia.Eventos != null && i < dia.Eventos.size(); i++) {
            GrillaDiaEventoModel evento = dia.Eventos.get(i);
            // Each row is inflated against lista for its layout params but attached only by
            // addView below. inicio is in seconds and becomes milliseconds for Date, e.g.
            // 1500000000 becomes 1500000000000; the 1000L keeps the product a long.
            View item = inflater.inflate(R.layout.grilla_item, lista, false);
            ((TextView) item.findViewById(R.id.grilla_hora)).setText(hora.format(new Date(evento.inicio * 1000L)));
            ((TextView) item.findViewById(R.id.grilla_titulo)).setText(evento.title);
            // Events without an image URI keep the layout's image.
            if (evento.image != null && evento.image.uri != null) {
                ImageLoader.getInstance().displayImage(evento.image.uri.replace("public://", base), (ImageView) item.findViewById(R.id.grilla_imagen));
            }
            lista.addView(item);
        }
        return view;
    }
}
