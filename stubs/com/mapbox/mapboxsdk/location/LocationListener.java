/*
 * Stand-in for the Mapbox Android SDK 4.x (com.mapbox.mapboxsdk.location): a listener of
 * LocationServices.
 */
package com.mapbox.mapboxsdk.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
