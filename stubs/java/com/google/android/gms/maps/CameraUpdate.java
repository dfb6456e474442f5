/*
 * Stand-in for Google Maps v2's CameraUpdate (see SupportMapFragment): a change to apply to the
 * camera; a null field keeps the camera's current value.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng mTarget;
    private final Float mZoom;

    CameraUpdate(LatLng target, Float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition apply(CameraPosition camera) {
        return new CameraPosition(mTarget != null ? mTarget : camera.target, mZoom != null ? mZoom : camera.zoom);
    }
}
