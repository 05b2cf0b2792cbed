/*
 * Shows a Google Map centred on a point passed in as the "lat" and "lng" extras, or falls back to
 * Baidu location when no map can be obtained. onCreate picks the path through checkGoogleMap.
 * onResume connects a Play Services LocationClient, whose onConnected marks the passed point and
 * animates to it, and onPause disconnects that client and stops the Baidu controller. Baidu
 * results arrive in MyLocationCallBack and are posted through the Handler to handleMessage, which
 * converts the BD-09 point, saves it and draws it once.
 */
package com.lx.triptogether;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import location.BaiduLocationController;
import location.LocationCallBack;
import location.LocationCommon;

import map.core.CoordinateTransform;

public class DetailsGoogleMapActivity extends FragmentActivity implements
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener, GoogleMap.OnCameraChangeListener, Handler.Callback {

    /**
     * Message codes read by handleMessage; LOCATION_SUCCESS carries a BDLocation in msg.obj.
     */
    private static final int LOCATION_SUCCESS     = 0;

    private static final int SEARCH_FAIL          = 4;


    private LocationClient         mLocationClient;
    /**
     * Asks for updates every 5000 ms, accepts them as often as every 16 ms, and uses high
     * accuracy.
     */
    private static final LocationRequest REQUEST = LocationRequest.create().setInterval(5000).setFastestInterval
            (16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private boolean             isAutoAnimate = false;
    private LatLng              locationPoint;
    GoogleMap            googleMap;
    private Handler                         handler;
    private MyLocationCallBack               myLocationCallBack;
    private BaiduLocationController          locationController;
    private double  lat;
    private double lng;
    private boolean  isSupport;
    private boolean  isGoogleLocation = false;
    private boolean  isFirstLocationSuccess = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_google_map);
        // Created on the UI thread in onCreate, so messages from the location callback are handled
        // on that thread.
        handler = new Handler(this);
        //未传入经纬度时使用默认坐标
        lat = getIntent().getDoubleExtra("lat", 39.912266666666670);
        lng = getIntent().getDoubleExtra("lng", 116.48568500000002);
        // initMap needs a non-null map, so it runs only when checkGoogleMap succeeded; otherwise
        // only the Baidu controller is created.
        isSupport = checkGoogleMap();
        if (isSupport) {
            initMap();
        } else {
            myLocationCallBack = new MyLocationCallBack();
            locationController = new BaiduLocationController(this, myLocationCallBack);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume retries fetching the map if it is still null, then creates the location
        // client once and connects it again.
        setUpMapIfNeeded();
        setUpLocationClientIfNeeded();
        mLocationClient.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both are null-checked because the client is created only in onResume and the controller
        // only when the map was missing.
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        if (locationController != null) {
            locationController.stop();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Returns false and shows the same toast whether getMap returns null or the lookup throws. It
     * returns true only when a map object is obtained.
     */
    private boolean checkGoogleMap() {
        boolean result = true;
        try {
            googleMap = ((SupportMapFragment)
                    getSupportFragmentManager()
                            .findFragmentById(R.id.detail_google_map)).getMap();

            if (googleMap == null) {
                Toast.makeText(this, getString(R.string.googlemap_toast), Toast.LENGTH_SHORT)
                        .show();
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.googlemap_toast), Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }

    private void setUpMapIfNeeded() {

        if (googleMap == null) {
            googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id
                    .detail_google_map)).getMap();
        }
    }

    public void initMap() {
        // Hide the compass and the my-location button
        UiSettings settings = googleMap.getUiSettings();
        settings.setCompassEnabled(false);
        settings.setMyLocationButtonEnabled(false);
    }

    /**
     * The client is built once and reused across resumes, with this activity as both its
     * connection listener and its failure listener.
     */
    private void setUpLocationClientIfNeeded() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(this, this, this);
        }
    }

    private Marker addMarker(LatLng point, int icon) {
        // Title and snippet are built from the LatLng's string form, and the created marker is
        // logged at error level.
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .position(point).title("" + point).snippet("snippet" + point)
                .icon(BitmapDescriptorFactory.fromResource(icon)));
        Log.e("addMarker", marker.toString());
        return marker;
    }

    private void animateTo(LatLng point) {

        isAutoAnimate = true;
        // Fixed view: zoom 15.2, north up with bearing 0, tilted 25 degrees.
        CameraPosition cp = new CameraPosition.Builder().target(point)
                .zoom(15.2F).bearing(0F).tilt(25F).build();
        changeCamera(cp);

    }

    private void changeCamera(CameraPosition cp) {
        CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cp);
        // Every animation lasts 50 ms.
        googleMap.animateCamera(cu, 50,
                new GoogleMap.CancelableCallback() {

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Once connected, updates are requested, and the passed-in point is marked and centred
        // when there is a map.
        mLocationClient.requestLocationUpdates(REQUEST, this);
        if (googleMap == null) {
            return;
        }

        LatLng point = new LatLng(lat, lng);
        addMarker(point, R.mipmap.map_marker);
        animateTo(point);
    }

    @Override
    public void onDisconnected() {

    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case LOCATION_SUCCESS:
                // Only the first success with a map redraws it; later success messages are ignored.
                if (isFirstLocationSuccess && googleMap != null) {
                    isFirstLocationSuccess = false;
                    googleMap.clear();

                    // In this branch the lat and lng fields are used without any conversion.
                    if (isGoogleLocation) {
                        // googlemap采用gcj-02坐标系
                        locationPoint = new LatLng(lat, lng);
                    } else {
                        // 百度地图采用bd-09坐标系,因此需要解密获得google坐标系的经纬度
                        BDLocation location = (BDLocation) msg.obj;
                        locationPoint = CoordinateTransform.bd_decrypt(location.getLatitude(), location.getLongitude());
                        // A fresh BDLocation is filled with just the converted latitude and
                        // longitude before it is saved.
                        BDLocation bdLocation = new BDLocation();
                        bdLocation.setLongitude(locationPoint.longitude);
                        bdLocation.setLatitude(locationPoint.latitude);
                        // 将定位模块获取到的位置数据存放到本地
                        LocationCommon.saveLocationData(this, bdLocation);
                    }
                    // The map was cleared above, so this marker replaces the one that onConnected
                    // placed at the passed-in point.
                    addMarker(locationPoint, R.mipmap.map_location_btn_press);
                    animateTo(locationPoint);
                }
                break;

            case SEARCH_FAIL:
                Toast.makeText(this, getString(R.string.txt_search_nearby_hotspot_fail),
                        Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
        // Every message counts as handled.
        return true;
    }

    /**
     * Receives results from BaiduLocationController, which is created only when no Google map is
     * available.
     */
    class MyLocationCallBack extends LocationCallBack {

        @Override
        public void locationSuccess(BDLocation location) {
            // Marks the result as coming from Baidu, so handleMessage converts its coordinates.
            isGoogleLocation = false;
            // The location travels in msg.obj to handleMessage, which does all the map work.
            handler.obtainMessage(LOCATION_SUCCESS, location).sendToTarget();
            // 将定位模块获取到的位置数据存放到本地
            LocationCommon.saveLocationData(DetailsGoogleMapActivity.this, location);
        }


        @Override
        public void locationFail(BDLocation location) {
            // The toast appears only for these two location types. Every failure, whatever its
            // type, restarts the controller with 2.
            if (location.getLocType() == 67 || location.getLocType() == 68) {
                Toast.makeText(DetailsGoogleMapActivity.this, getString(R.string.location_fail),
                        Toast.LENGTH_SHORT).show();
            }
            locationController.start(2);
        }
    }


}
