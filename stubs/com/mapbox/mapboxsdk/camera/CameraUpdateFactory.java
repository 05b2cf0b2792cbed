/*
 * Stand-in for the Mapbox Android SDK 4.x (com.mapbox.mapboxsdk.camera): makes camera moves.
 */
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
