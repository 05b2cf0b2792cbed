/*
 * Stand-in for the Mapbox Android SDK 4.x (com.mapbox.mapboxsdk): keeps the access token the app
 * starts the SDK with. Nothing checks it.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public class MapboxAccountManager {

    private static MapboxAccountManager instance;

    private final String accessToken;

    private MapboxAccountManager(String accessToken) {
        this.accessToken = accessToken;
    }

    public static MapboxAccountManager start(Context context, String accessToken) {
        instance = new MapboxAccountManager(accessToken);
        return instance;
    }
}
