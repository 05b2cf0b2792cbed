/*
 * Stand-in for the Baidu location SDK (com.baidu.location): a location client on top of
 * Android's LocationManager. Each start() leads to one result, delivered to the registered
 * listeners on the main thread: the newest last known fix of any provider,
 * turned from WGS-84 into the option's coordinate type, with loc type 61 (from the GPS
 * provider) or 161 (any other provider). Without location permission the result is a failure
 * of type 62, without any fix a failure of type 67. stop() drops results still pending.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private static final String TAG = "LocationClient";

    private static final int TYPE_GPS = 61;
    private static final int TYPE_NETWORK = 161;
    private static final int TYPE_NO_PERMISSION = 62;
    private static final int TYPE_NO_FIX = 67;

    private static final double PI = Math.PI;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    // Krasovsky 1940 ellipsoid, used by the GCJ-02 offset.
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (!started) {
            started = true;
            postResult();
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void postResult() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BDLocation result = locate();
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(result);
                }
            }
        });
    }

    private BDLocation locate() {
        BDLocation result = new BDLocation();
        Location last = null;
        try {
            // Only cached last known fixes are read and no fresh fix is requested, unlike the
            // Baidu SDK, which locates actively; a device with no cached fix therefore always gets
            // type 67 here.
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
            result.setLocType(TYPE_NO_PERMISSION);
            return result;
        }
        if (last == null) {
            result.setLocType(TYPE_NO_FIX);
            return result;
        }
        double[] gcj = wgsToGcj(last.getLatitude(), last.getLongitude());
        // A coorType of "bd09" falls to the GCJ-02 branch here, whereas the Baidu SDK returns
        // BD-09 Mercator values for it.
        if ("bd09ll".equals(option.coorType)) {
            double[] bd = gcjToBd(gcj[0], gcj[1]);
            result.setLatitude(bd[0]);
            result.setLongitude(bd[1]);
        } else {
            result.setLatitude(gcj[0]);
            result.setLongitude(gcj[1]);
        }
        result.setLocType(LocationManager.GPS_PROVIDER.equals(last.getProvider()) ? TYPE_GPS : TYPE_NETWORK);
        return result;
    }

    /** WGS-84 to GCJ-02; outside China both are the same. Returns {lat, lng}. */
    private static double[] wgsToGcj(double lat, double lng) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{lat, lng};
        }
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
        return new double[]{lat + dLat, lng + dLng};
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * PI) + 320.0 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }

    /** GCJ-02 to BD-09. Returns {lat, lng}. */
    private static double[] gcjToBd(double lat, double lng) {
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }
}
