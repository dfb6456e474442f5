/*
 * Stand-in for Google Maps v2's GoogleMap (see SupportMapFragment): keeps the markers and the
 * camera, and writes them as text into the fragment's plain view instead of drawing a map.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final TextView mView;
    private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener mCameraListener;

    GoogleMap(TextView view) {
        mView = view;
        show();
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
        show();
    }

    /** As on a device, the listener hears the camera once the map has been laid out. */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
        if (listener != null) {
            mView.post(new Runnable() {
                @Override
                public void run() {
                    cameraChanged();
                }
            });
        }
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.apply(mCamera);
        show();
        cameraChanged();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * Unlike the real map, which animates over time and calls onFinish later, this moves at once,
     * calls onFinish before returning, and never calls onCancel.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    private void cameraChanged() {
        if (mCameraListener != null) {
            mCameraListener.onCameraChange(mCamera);
        }
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        for (MarkerOptions marker : mMarkers) {
            LatLng p = marker.getPosition();
            text.append(marker.getTitle()).append(" (").append(p.latitude).append(", ").append(p.longitude).append(")\n");
        }
        text.append("camera (").append(mCamera.target.latitude).append(", ").append(mCamera.target.longitude)
                .append(") zoom ").append(mCamera.zoom);
        mView.setText(text);
    }
}
