/*
 * Stand-in for the Mapbox Android SDK 4.x (com.mapbox.mapboxsdk.location): one instance per
 * application that, once toggleGPS(true) succeeds, passes every fix of Android's LocationManager
 * (all providers) to all added listeners on the main thread. Listeners are kept for good.
 */
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance per application context registers forwarder with every provider except the
 * passive one, asking for updates at most every 1000 ms at any distance. It counts as on once any
 * provider accepts, and permission or provider errors are only logged.
 */
public class LocationServices {

    private static final String TAG = "LocationServices";

    private static LocationServices instance;

    private final Context context;
    private final LocationManager locationManager;
    private final List<LocationListener> listeners = new ArrayList<LocationListener>();
    private boolean gpsEnabled;

    private final android.location.LocationListener forwarder = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            for (LocationListener listener : new ArrayList<LocationListener>(listeners)) {
                listener.onLocationChanged(location);
            }
        }
    };

    private LocationServices(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationServices getLocationServices(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new LocationServices(appContext);
        }
        return instance;
    }

    public void toggleGPS(boolean enableGPS) {
        if (enableGPS && !gpsEnabled) {
            for (String provider : locationManager.getAllProviders()) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                try {
                    locationManager.requestLocationUpdates(provider, 1000, 0, forwarder,
                            Looper.getMainLooper());
                    gpsEnabled = true;
                } catch (SecurityException e) {
                    Log.w(TAG, "no location permission for " + provider, e);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "provider " + provider + " unavailable", e);
                }
            }
        } else if (!enableGPS && gpsEnabled) {
            locationManager.removeUpdates(forwarder);
            gpsEnabled = false;
        }
    }

    public void addLocationListener(LocationListener listener) {
        listeners.add(listener);
    }
}
