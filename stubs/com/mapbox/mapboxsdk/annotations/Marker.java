/*
 * Stand-in for the Mapbox Android SDK 4.x (com.mapbox.mapboxsdk.annotations): a marker kept by
 * the stand-in MapboxMap, with its position, icon and title.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {

    private final LatLng position;
    private final Icon icon;
    private final String title;

    /** Made by MapboxMap.addMarker. */
    public Marker(MarkerViewOptions options) {
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
    }

    public String getTitle() {
        return title;
    }
}
