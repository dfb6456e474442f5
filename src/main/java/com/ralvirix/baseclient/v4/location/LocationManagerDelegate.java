/*
 * Callback receiving the manager and the coordinates, boxed as Double, when a request completes.
 */
package com.ralvirix.baseclient.v4.location;

public interface LocationManagerDelegate {
    void locationManagerFinshedWithCoords(CustomLocationManager smLocationManager, Double locationLatitude, Double locationLongitude);
}
