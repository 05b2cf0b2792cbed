/*
 * Stand-in for Google Play services' old location API (com.google.android.gms.location):
 * a location client on top of Android's LocationManager. connect() always succeeds and answers
 * onConnected on the main thread; getLastLocation() is the newest last known fix of any
 * provider (or null); updates from every provider are forwarded until disconnect().
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient implements GooglePlayServicesClient {

    private static final String TAG = "LocationClient";

    private final LocationManager locationManager;
    private final ConnectionCallbacks connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<android.location.LocationListener> forwarders =
            new ArrayList<android.location.LocationListener>();
    private boolean connecting;
    private boolean connected;

    /**
     * The failure listener is not kept, so no connection failure is ever reported, whereas Play
     * services calls it when it cannot connect.
     */
    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
                          OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.connectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connecting && !connected) {
                    connected = true;
                    connectionCallbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        for (android.location.LocationListener forwarder : forwarders) {
            locationManager.removeUpdates(forwarder);
        }
        forwarders.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    public Location getLastLocation() {
        Location last = null;
        try {
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
            return null;
        }
        return last;
    }

    /**
     * Only the request's interval is read, passed as the minimum time between updates with no
     * minimum distance; instead of one fused stream, each platform provider reports separately, so
     * updates can come from several providers.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        for (String provider : locationManager.getAllProviders()) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            try {
                locationManager.requestLocationUpdates(provider, request.interval, 0, forwarder,
                        Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.w(TAG, "no location permission for " + provider, e);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "provider " + provider + " unavailable", e);
            }
        }
        forwarders.add(forwarder);
    }
}
