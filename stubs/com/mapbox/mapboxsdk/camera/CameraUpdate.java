/*
 * Stand-in for the Mapbox Android SDK 4.x (com.mapbox.mapboxsdk.camera): a camera move, made by
 * CameraUpdateFactory.
 */
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdate {

    private final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
