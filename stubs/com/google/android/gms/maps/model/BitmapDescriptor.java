/*
 * Stand-in for the Google Maps Android API v2 (com.google.android.gms.maps.model): a marker
 * image, kept as the resource id it was made from (nothing is drawn).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
