/*
 * Shows a Google map with a marker at the point from AtcodeManager.getAtCodePoint() and, once a
 * user location is known, a second marker for the user, with the camera framing both points.
 * onActivityCreated asks CustomLocationManager for a position with this fragment as delegate, and
 * the answer arrives in locationManagerFinshedWithCoords, which stores coordX and coordY and sets
 * hasUserPoint. The map comes from a child CustomMapFragment added during onCreateView. setUpMap
 * and onMapReady both read that map and place the markers, and the location callback draws the
 * user marker itself when the map already exists. So the user point is shown whether the location
 * or the map comes first. The fields mGoogleMap, coordX, coordY and hasUserPoint are the state
 * these paths share.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.location.CustomLocationManager;
import com.ralvirix.baseclient.v4.location.LocationManagerDelegate;
import com.ralvirix.libs.utils.AtcodeManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowGoogleMapFragment extends BaseFragment implements LocationManagerDelegate,LocationListener,CustomMapFragment.OnMapReadyListener {

    /**
     * Map taken from mFragment. It stays null until the child fragment can return one, and every
     * drawing step checks it first.
     */
    protected GoogleMap mGoogleMap;
    View mView;
    CustomMapFragment mFragment;

    /**
     * coordX is passed as the latitude and coordY as the longitude of a LatLng. A value of exactly
     * 0 in either one counts as no usable position, so no user marker is drawn for it.
     */
    protected double coordX,coordY;
    /**
     * Set only by the location callback. setUpMap and onMapReady read it to decide whether to add
     * the user marker and the framing animation.
     */
    protected boolean hasUserPoint = false;

    public String getFragmentTag() {
        return "fragmentGoogleMap";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The location request starts before the map exists, so its callback can fire before or
        // after onMapReady.
        CustomLocationManager.startRetrievingCurrentLocationWithDelegate(this, null);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle        savedInstanceState) {


        View v;

        // Any exception while inflating or setting up the map swaps in the error layout, so a view
        // is always returned.
        try {
            v = inflater.inflate(R.layout.fragment_show_googlemapv2, container, false);
            mView = v;
            findAndInitViews(v);

        } catch (Exception e) {
            v = inflater.inflate(R.layout.fragment_show_error, container, false);
            mView = v;
            Log.e("CreateViewError", "ShowGoogleMapFragment", e);

        }
        return v;
    }

    private void findAndInitViews(View v) {

        setUpMap();
    }

    /**
     * Acts only while no map is held. It adds a CustomMapFragment into R.id.map and asks it for a
     * map straight away. FragmentTransaction.commit() is asynchronous, so if getMap() returns null
     * here nothing is drawn, and onMapReady does the drawing later.
     */
    private void setUpMap() {

        if (mGoogleMap == null) {

            // Passes this fragment, which implements CustomMapFragment.OnMapReadyListener, so the
            // child can call onMapReady.
            mFragment=CustomMapFragment.newInstance(this);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.map,mFragment);
            transaction.commit();
            mGoogleMap=mFragment.getMap();


            // Check if we were successful in obtaining the map.
            Log.d("location", "antes de entrar a !=null");
            if (mGoogleMap != null) {
                Log.d("location", "entra a !=null");
                LatLng atCodePoint = AtcodeManager.getAtCodePoint();

                if (atCodePoint != null) {
                    Log.d("location", "entra a atcodepoint !=null");
                    MarkerOptions mo = new MarkerOptions().position(atCodePoint);
                    try {
                        // The marker title is the "description" key of the JSON in the "args"
                        // argument. optString gives "" when the key is absent, and malformed JSON
                        // only loses the title, because the marker is still added.
                        JSONObject dataJSON = new JSONObject(getArguments()
                                .getString("args"));
                        mo.title(dataJSON.optString("description"));
                    } catch (JSONException e) {
                        Log.e("location", "get description error",e);
                    }
                    mGoogleMap.addMarker(mo);

                    // Both markers are drawn only when a location has arrived and neither
                    // coordinate is 0.
                    if (hasUserPoint && coordX!=0 && coordY!=0) {
                        final LatLng usersPoint = new LatLng(coordX,coordY);
                        Log.d("location", "entra a punto usuario");
                        // A final copy so the anonymous callbacks below can capture it.
                        final LatLng finalPoint = atCodePoint;
                        mGoogleMap.addMarker(new MarkerOptions().position(usersPoint).title("Your position").icon(BitmapDescriptorFactory.fromResource(R.drawable.c01_mapa_ubicacion)));
                        // A one-shot listener: it clears itself first so the camera moves it
                        // starts do not call it again. It then jumps to the AtCode point at zoom
                        // 14, pans to the user, and finally fits both points with 10 px padding.
                        // Waiting for the first camera change means the map has been laid out,
                        // which newLatLngBounds(bounds, padding) requires.
                        mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition cameraPosition) {
                                mGoogleMap.setOnCameraChangeListener(null);
                                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(AtcodeManager.getAtCodePoint(), 14));
                                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(usersPoint),new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onFinish() {
                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                        builder.include(usersPoint);
                                        builder.include(finalPoint);
                                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
                                    }

                                    @Override
                                    public void onCancel() {
                                        // The same framing runs when the pan is cancelled, so an
                                        // interrupted animation still ends with both points in
                                        // view.
                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                        builder.include(usersPoint);
                                        builder.include(finalPoint);
                                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
                                    }
                                });



                            }
                        });


                    } else {
                        // With no user point, the first camera change only centres once on the
                        // AtCode point at zoom 14.
                        mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition cameraPosition) {
                                mGoogleMap.setOnCameraChangeListener(null);
                                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(AtcodeManager.getAtCodePoint(), 14));
                            }
                        });
                    }
                }
            }

        }
    }



    /**
     * The LocationListener methods are empty because positions arrive through the delegate
     * callback instead.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Runs once the location manager has a fix; if the map is already there, the user marker is
     * added and the camera fits both points.
     */
    @Override
    public void locationManagerFinshedWithCoords(CustomLocationManager manager,Double coordenadaX,Double coordenadaY) {
            // The coordinates are stored even when the map is not ready, so setUpMap and
            // onMapReady can use them later. Unboxing the Double arguments throws if either one is
            // null.
            coordX=coordenadaX;
            coordY=coordenadaY;
            hasUserPoint = true;
        Log.d("testeo", "obtuvo coordenadas de usuario");
        // The user marker is drawn here only if the map and the AtCode point both exist. Otherwise
        // it is left to onMapReady, which checks hasUserPoint.
        if (mGoogleMap != null && AtcodeManager.getAtCodePoint() != null && coordX!=0 && coordY!=0) {
            LatLng usersPoint = new LatLng(coordX,coordY);
            mGoogleMap.addMarker(new MarkerOptions().position(usersPoint).title("Your position").icon(BitmapDescriptorFactory.fromResource(R.drawable.c01_mapa_ubicacion)));
            // Removes any pending one-shot listener so a later camera change cannot snap back to
            // zoom 14 on the AtCode point and undo this framing.
            mGoogleMap.setOnCameraChangeListener(null);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(usersPoint);
            builder.include(AtcodeManager.getAtCodePoint());
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Called back by CustomMapFragment once its map exists. It re-reads the map and repeats
     * setUpMap's drawing, except that the AtCode marker title comes from the "address" key.
     */
    @Override
    public void onMapReady() {
        mGoogleMap=mFragment.getMap();
        Log.d("location", "antes de entrar a !=null");
        if (mGoogleMap != null) {
            Log.d("location", "entra a !=null");
            LatLng atCodePoint = AtcodeManager.getAtCodePoint();

            if (atCodePoint != null) {
                Log.d("location", "entra a atcodepoint !=null");
                MarkerOptions mo = new MarkerOptions().position(atCodePoint);
                try {
                    JSONObject dataJSON = new JSONObject(getArguments()
                            .getString("args"));
                    // optString returns "" when "address" is absent, so the marker then has an
                    // empty title.
                    mo.title(dataJSON.optString("address"));
                } catch (JSONException e) {
                    Log.e("location", "get description error", e);
                }
                mGoogleMap.addMarker(mo);

                // Same check as in setUpMap: a stored location with both coordinates non-zero adds
                // the user marker and the two-step camera animation.
                if (hasUserPoint && coordX!=0 && coordY!=0) {
                    final LatLng usersPoint = new LatLng(coordX,coordY);
                    Log.d("location", "entra a punto usuario");
                    final LatLng finalPoint = atCodePoint;
                    mGoogleMap.addMarker(new MarkerOptions().position(usersPoint).title("Your position").icon(BitmapDescriptorFactory.fromResource(R.drawable.c01_mapa_ubicacion)));
                    // Clears itself on the first camera change, then moves, pans and fits both
                    // points, as in setUpMap.
                    mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            mGoogleMap.setOnCameraChangeListener(null);
                            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(AtcodeManager.getAtCodePoint(), 14));
                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(usersPoint),new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                    builder.include(usersPoint);
                                    builder.include(finalPoint);
                                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
                                }

                                @Override
                                public void onCancel() {
                                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                    builder.include(usersPoint);
                                    builder.include(finalPoint);
                                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
                                }
                            });



                        }
                    });


                } else {
                    // Only centres on the AtCode point once, at zoom 14.
                    mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            mGoogleMap.setOnCameraChangeListener(null);
                            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(AtcodeManager.getAtCodePoint(), 14));
                        }
                    });
                }
            }
        }
    }

    @Override
    public String getFragmentPageName() {
        return "googleMapPage";
    }
}
