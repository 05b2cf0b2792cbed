/*
 * Stand-in for the Mapbox Android SDK 4.x (com.mapbox.mapboxsdk.maps): a map that keeps its
 * markers, camera and marker click listener and draws nothing.
 */
package com.mapbox.mapboxsdk.maps;

import android.location.Location;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition;
    private OnMarkerClickListener onMarkerClickListener;

    MapboxMap() {
    }

    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition();
    }

    public Marker addMarker(MarkerViewOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** No my-location layer is drawn, so there is no location to give. */
    public Location getMyLocation() {
        return null;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }
}
