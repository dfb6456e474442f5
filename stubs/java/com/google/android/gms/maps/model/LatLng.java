/*
 * Stand-in for Google Maps v2's LatLng (Google Play services, not served by a public registry):
 * an immutable latitude/longitude pair.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * No clamping or wrapping here, unlike Google Maps' LatLng, which clamps latitude and wraps
     * longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
