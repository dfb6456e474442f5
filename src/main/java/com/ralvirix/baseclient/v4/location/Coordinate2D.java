/*
 * Serializable mutable pair of latitude and longitude values, read directly through its public
 * fields.
 */
package com.ralvirix.baseclient.v4.location;

import java.io.Serializable;

public class Coordinate2D implements Serializable {
    public double latitude;
    public double longitude;

    public Coordinate2D(double lat, double longi) {
        latitude = lat;
        longitude = longi;
    }
}
