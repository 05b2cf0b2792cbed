/*
 * Stand-in for the Mapbox Android SDK 4.x (com.mapbox.mapboxsdk.geometry): a point in degrees.
 */
package com.mapbox.mapboxsdk.geometry;

public class LatLng {

    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
