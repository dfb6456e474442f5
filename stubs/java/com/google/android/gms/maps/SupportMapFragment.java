/*
 * Stand-in for Google Maps v2's SupportMapFragment of the getMap() era (Google Play services, not
 * served by a public registry). A map is a renderer, so this is a plain stand-in: the fragment
 * shows a plain text view that lists the markers and the camera the code has set.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        mMap = new GoogleMap(view);
        return view;
    }

    /** The map exists once the fragment's view does; before that it is null, as in the real API. */
    public final GoogleMap getMap() {
        return mMap;
    }
}
