/*
 * Supplies a single latitude/longitude callback per request through one shared listener instance.
 * A caller passes a delegate and a data object. The manager answers at once from a fix younger
 * than five minutes. If neither GPS nor network location is enabled, it falls back to the last fix
 * or 0,0. Otherwise it registers for updates on both providers, answers from the first fix that
 * arrives and then unregisters. The delegate is cleared after each answer, so later fixes reach
 * nobody until the next request, and the shared instance starts listening as soon as it is
 * created.
 */
package com.ralvirix.baseclient.v4.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.ralvirix.baseclient.v4.IamatApplication;

import java.util.Date;

public class CustomLocationManager implements LocationListener {

    /**
     * Maximum age of a reused fix: five minutes in milliseconds, 300000.
     */
    private static final int LOCATION_EXPIRATION_TIME = 60*5*1000;

    private static CustomLocationManager shareInstance;
    private LocationManagerDelegate delegate;
    private Location lastReadLocation;
    /**
     * Caller-supplied object the delegate can read back through getData; each new request replaces
     * it.
     */
    private Object data;

    /**
     * Creating the manager registers for location updates at once, so setup or the first request
     * starts positioning.
     */
    public CustomLocationManager() {
        super();
        startLocationListeners();
    }

    /**
     * Delegate and data are set before retrieval because retrieveCurrentLocation may call
     * notifyToDelegate synchronously on the cached-fix and disabled-provider paths.
     */
    public static void startRetrievingCurrentLocationWithDelegate(LocationManagerDelegate theDelegate, Object data) {
        CustomLocationManager currentManager = getLocationManager();
        currentManager.delegate = theDelegate;
        currentManager.data = data;
        currentManager.retrieveCurrentLocation(true);
    }

    /**
     * Only latitude and longitude are set on the new Location, which is tagged with the GPS
     * provider name.
     */
    public static Location createLocation(double latitude, double longitude) {
        Location newLocation = new Location(LocationManager.GPS_PROVIDER);
        newLocation.setLatitude(latitude);
        newLocation.setLongitude(longitude);
        return newLocation;
    }

    public static void setup() {
        getLocationManager();
    }

    /*
        Use only this method to access the shared location manager
     */
    public static CustomLocationManager getLocationManager() {
        if (shareInstance == null) {
            shareInstance = new CustomLocationManager();
        }
        return shareInstance;
    }

    private void retrieveCurrentLocation(boolean showMessageIfGPSIsDisabled) {

        if (lastReadLocation != null) {
            Date now = new Date();
            // Age of the last fix: one taken 240000 ms ago is within the 300000 ms limit and is
            // reused, while one taken 400000 ms ago is not.
            long validTime = now.getTime() - lastReadLocation.getTime();
            if (validTime <= LOCATION_EXPIRATION_TIME) {
                Log.i("SwissMedical", "SMLocationManager - retrieveCurrentLocation: we already have a valid coordinate.");
                notifyToDelegate(lastReadLocation.getLatitude(), lastReadLocation.getLongitude());
                return;
            }
        }

        // Listeners are restarted whenever GPS or network is on; otherwise the delegate gets the
        // last fix, or 0,0 if none was read, right away.
        if (isGPSEnabled()) {
            Log.i("SwissMedical", "SMLocationManager - retrieveCurrentLocation: start listening to a new location.");
            // No callback is made here; the delegate is answered later from onLocationChanged.
            startLocationListeners();
        } else {
            Log.i("SwissMedical", "SMLocationManager - retrieveCurrentLocation: return default location.");
            Coordinate2D newCoordinate = getLastReadLocation(showMessageIfGPSIsDisabled);
            notifyToDelegate(newCoordinate.latitude, newCoordinate.longitude);
        }
    }

    /**
     * Returns true if either the GPS or the network provider is enabled.
     */
    private boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) IamatApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void startLocationListeners() {
        LocationManager locationManager = (LocationManager) IamatApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // Zero minimum time and distance ask for every update; both providers report to this same
        // listener, and whichever fix comes first answers the request.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
    }

    /**
     * The delegate is nulled after the call, so each request gets at most one callback.
     */
    private void notifyToDelegate(double theLatitude, double theLongitude) {
        if (delegate != null) {
            delegate.locationManagerFinshedWithCoords(this, theLatitude, theLongitude);
        }
        delegate = null;
    }

    public Object getData() {
        return data;
    }

    /**
     * Returns a new Coordinate2D copied from the last fix regardless of its age, or 0,0 when no
     * fix was ever read.
     */
    public Coordinate2D getLastReadLocation(boolean showMessageIfGPSIsDisabled) {
        if (lastReadLocation != null) {
            return new Coordinate2D(lastReadLocation.getLatitude(), lastReadLocation.getLongitude());
        } else {
            return new Coordinate2D(0.0, 0.0);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i("SwissMedical", "SMLocationManager - onLocationChanged: provider: " + location.getProvider() + " - latitude: " + location.getLatitude() + " - longitude: " + location.getLongitude());

        // The fix is cached before notifying so a request in the next five minutes is answered
        // from it; updates are then removed until a later request restarts them.
        lastReadLocation = location;
        notifyToDelegate(lastReadLocation.getLatitude(), lastReadLocation.getLongitude());
        LocationManager locationManager = (LocationManager) IamatApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i("SwissMedical", "SMLocationManager - GPS enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.i("SwissMedical", "SMLocationManager - GPS disabled");
    }
}
