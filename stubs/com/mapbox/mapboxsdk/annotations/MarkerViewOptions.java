/*
 * Stand-in for the Mapbox Android SDK 4.x (com.mapbox.mapboxsdk.annotations): the description
 * of a marker for MapboxMap.addMarker.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerViewOptions {

    LatLng position;
    String title;
    Icon icon;

    public MarkerViewOptions() {
    }

    public MarkerViewOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerViewOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerViewOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }
}
