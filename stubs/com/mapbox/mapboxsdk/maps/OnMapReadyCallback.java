/*
 * Stand-in for the Mapbox Android SDK 4.x (com.mapbox.mapboxsdk.maps): answered by
 * MapView.getMapAsync.
 */
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
