/*
 * Stand-in for Google Play services' old location API (com.google.android.gms.location): the
 * listener of LocationClient.requestLocationUpdates.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
