/*
 * Shows nearby merchants on a Google map and centres the map on the device's position. loadData
 * sends a signed GET search; parseJson appends the results to allHotelList (flag 0) or
 * searchHotelList (flag 1), and for searches posts SEARCH_MAEKER. Location fixes, category buttons
 * and the search button all post LOCATION_SUCCESS to the handler, whose handleMessage clears the
 * map and redraws markers from those lists. Drawn markers go into allMarkerList with their Hotel
 * at the same index in markHotelList, so a tapped marker can be traced back to its entry. Fixes
 * come from the Play services LocationClient (connected in onResume, disconnected in onPause),
 * from MyLocationCallBack, or from the platform LocationManager when locationMode is true.
 */
package com.lx.triptogether;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.Hotel;
import bean.UserBean;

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
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import location.BaiduLocationController;
import location.LocationCallBack;
import location.LocationCommon;

import map.core.CoordinateTransform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CustomDialogUtil;
import utils.GPSManager;
import utils.Methodstatic;
import utils.SharedPreferencesUtils;

import view.CustomDialog;

/**
 * The activity is itself the listener for map events, the location client, view clicks and its own
 * Handler, so each callback below is registered by passing this.
 */
public class GoogleMapActivity extends FragmentActivity implements GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener,GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,LocationListener,
        GoogleMap.OnMyLocationButtonClickListener,GoogleMap.OnCameraChangeListener,View.OnClickListener ,
        Handler.Callback{
    /**
     * What codes for handler messages; handleMessage acts on LOCATION_SUCCESS, SEARCH_MAEKER and
     * SEARCH_FAIL.
     */
    private static final int LOCATION_SUCCESS = 0;
    private static final int SEARCH_MAEKER = 3;
    private static final int COUNTRY_LIST = 1;
    private static final int NO_HOTSPOT_DATA = 2;
    private static final int SEARCH_FAIL = 4;
    /**
     * Built in initUI with this activity as its Callback, so every post is delivered to
     * handleMessage on the looper that created it.
     */
    private Handler handler;

    /**
     * Stays null when the map fragment yields no map; checkGoogleMap and setUpMapIfNeeded both try
     * to fill it.
     */
    private GoogleMap     mMap;
    private LocationClient mLocationClient;

    /**
     * Chooses the location source in setUpMap: false uses MyLocationCallBack with
     * locationController, true uses the platform GPS provider through checkGPS.
     */
    private boolean locationMode = false;
    private BaiduLocationController locationController;
    private MyLocationCallBack myLocationCallBack;

    private LocationManager locationManager;
    private ProgressDialog progressDialog;

    /**
     * Shared request passed to requestLocationUpdates in onConnected: updates every 5000 ms,
     * accepted as often as every 16 ms, with high-accuracy priority.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)         // 5 seconds
            .setFastestInterval(16)    // 16ms = 60fps
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Latest fix, written by all three location paths and read by the relocate branch of
     * handleMessage; the initial values are used only if that branch runs before any fix.
     */
    public double dLati = -33.8688197;
    public double dLngi = 151.2092955;
    /**
     * isReLocation becomes true after the my-location button, which stops handleMessage from
     * showing the intent's target; isFirstLocationSuccess lets only the first LOCATION_SUCCESS
     * after it is set run the relocate-and-redraw branch.
     */
    private boolean isReLocation=false,isFirstLocationSuccess=true;
    /**
     * Counts camera changes for onCameraChange and is never reset.
     */
    private int moveTimes=0;
    private boolean isAutoAnimate=false;
    /**
     * Tells handleMessage whether dLati/dLngi can be used as they are (true) or must pass through
     * CoordinateTransform.bd_decrypt (false).
     */
    private boolean isGoogleLocation=false;
    private double intentLat=0,intentLng=0;
    private LatLng locationPoint;
    private Intent lIntent;
    private boolean isSupport;
    private TextView back_tv;
    private EditText map_search_et;
    private Button map_search_btn;
    private TextView type_hotel;
    private TextView type_view;
    private TextView type_shop;
    private TextView type_cate;
    private TextView title_tv;
    private TextView typename_tv;
    private Button titleback_btn;
    private Button type_btn;
    private LinearLayout type_layout;
    private GoogleMapActivity mContext;
    RelativeLayout back_layout;
    private UserBean user;
    private String account="";
    private String cityCode = "AU002";
    private String category="";
    private String name="";
    private String TAG="GoogleMapActivity";
    /**
     * allHotelList holds every result of a flag-0 load; searchHotelList holds search results.
     * markHotelList and allMarkerList are parallel: index j of one is the Hotel for the marker at
     * index j of the other.
     */
    List<Hotel> allHotelList=new ArrayList<Hotel>();
    List<Hotel> searchHotelList=new ArrayList<Hotel>();
    List<Hotel> markHotelList=new ArrayList<Hotel>();
    List<Marker> allMarkerList=new ArrayList<Marker>();
    /**
     * Keys are lower-case first category codes. A Hotel whose code is not a key never gets a
     * marker, in any of the drawing methods.
     */
    HashMap<String, Integer> markIcon =new HashMap<String, Integer>();
    private CustomDialog dLoadOfflineDatadialog;
    /**
     * Reads intent extras, loads the user, wires the views and starts the first search before
     * touching the map. That fetch runs even when the map is unsupported, and its results are only
     * stored until a LOCATION_SUCCESS message draws them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_map_layout);

         // Both default to 0 when the extras are absent.
         intentLat=getIntent().getDoubleExtra("lat",0);
         intentLng=getIntent().getDoubleExtra("lng",0);

        markIcon.put("cate",R.mipmap.map_food1);
        markIcon.put("view",R.mipmap.map_place1);
        markIcon.put("hotel",R.mipmap.map_hotel1);
        markIcon.put("shop",R.mipmap.map_shopping1);

        user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        // With no saved user, account stays the empty string and is still sent as a parameter.
        if(user!=null){
            account = user.getAccount();

        }
        // Must run before loadData and any location callback, because they post to handler, which
        // is created here.
        initUI();
        // Flag 0 with empty category and name fetches the unfiltered list into allHotelList.
        loadData(account, cityCode, category, name, "", "",0);

        mContext=this;
        // When unsupported, map setup is skipped here, but onResume still calls setUpMapIfNeeded,
        // which sets up only if the fragment then returns a map.
        isSupport=checkGoogleMap(this);
        if (isSupport)
            setUpMapIfNeeded();
    }

    public void initUI(){
        handler = new Handler(this);
        title_tv=(TextView)findViewById(R.id.title_tv);
        back_tv=(TextView)findViewById(R.id.back_tv);
        titleback_btn=(Button)findViewById(R.id.titleback_btn);
        type_layout=(LinearLayout)findViewById(R.id.type_layout);
        type_hotel=(TextView)findViewById(R.id.type_hotel);
        type_view=(TextView)findViewById(R.id.type_view);
        type_shop=(TextView)findViewById(R.id.type_shop);
        type_cate=(TextView)findViewById(R.id.type_cate);
        map_search_btn=(Button)findViewById(R.id.map_search_btn);
        typename_tv=(TextView)findViewById(R.id.type_tv);
        type_btn=(Button)findViewById(R.id.search_iv);
        map_search_et=(EditText)findViewById(R.id.map_search_et);
        title_tv.setText("附近");
        typename_tv.setVisibility(View.VISIBLE);
        type_btn.setVisibility(View.INVISIBLE);
        back_tv.setOnClickListener(this);
        titleback_btn.setOnClickListener(this);
        type_hotel.setOnClickListener(this);
        type_view.setOnClickListener(this);
        type_shop.setOnClickListener(this);
        type_cate.setOnClickListener(this);
        map_search_btn.setOnClickListener(this);
        typename_tv.setOnClickListener(this);
        back_layout=(RelativeLayout)findViewById(R.id.back_layout);
        back_layout.setClickable(true);
        back_layout.setOnClickListener(this);

    }

    /**
     * With search text present, the search button stores it in name, clears searchHotelList and
     * loads with flag 1. With empty text it re-arms isFirstLocationSuccess and posts an empty
     * category, which falls through to the relocate branch and redraws every marker. The four type
     * buttons close the type panel, re-enable searching and post a category filter.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.map_search_btn:
                if(!TextUtils.isEmpty(map_search_et.getText().toString().trim())){
                    name=map_search_et.getText().toString().trim();
                    searchHotelList.clear();
                    loadData(account, cityCode, category, name, "", "",1);
                }else{
                    isFirstLocationSuccess = true;
                    initMsg("",0);
                }

                break;
            case R.id.type_hotel:
                type_layout.setVisibility(View.GONE);
                map_search_btn.setClickable(true);
                initMsg("hotel",0);
                break;
            case R.id.type_cate:
                type_layout.setVisibility(View.GONE);
                map_search_btn.setClickable(true);
                initMsg("cate",0);
                break;
            case R.id.type_view:
                type_layout.setVisibility(View.GONE);
                map_search_btn.setClickable(true);
                initMsg("view",0);
                break;
            case R.id.type_shop:
                type_layout.setVisibility(View.GONE);
                map_search_btn.setClickable(true);
                initMsg("shop",0);
                break;
            case R.id.titleback_btn:
                finish();
                break;
            case R.id.back_layout:
            case R.id.back_tv:
                finish();
                break;

            // Toggles the type panel and keeps the search button unclickable while the panel is
            // open.
            case R.id.type_tv:
                if(type_layout.getVisibility()==View.VISIBLE){
                    type_layout.setVisibility(View.GONE);
                    map_search_btn.setClickable(true);
                }else{
                    type_layout.setVisibility(View.VISIBLE);
                    map_search_btn.setClickable(false);
                }

                break;
        }
    }
    //    标记分类传值
    public void initMsg(String type,int searchFlag){
        // searchFlag 0 stores the value under "category", anything else under "searchText", the
        // two keys handleMessage checks in that order. For example initMsg("hotel",0) leads to
        // addMarker(allHotelList,"hotel",0), which draws only entries whose lower-cased code is
        // "hotel".
        Bundle b=new Bundle();
        if(searchFlag==0){
            b.putString("category", type);
        }else{
            b.putString("searchText", type);
        }
        Message msg = new Message();
        msg.what = LOCATION_SUCCESS;
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * Returns false and shows the same toast whether getMap returns null or any exception is
     * thrown while finding or casting the fragment; on success mMap is left set.
     */
    private boolean checkGoogleMap(Context context){
        try {
            mMap = ((SupportMapFragment)getSupportFragmentManager().
                    findFragmentById(R.id.googleMap)).getMap();
            if (mMap==null){
                Toast.makeText(this, getString(R.string.googlemap_toast), Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.googlemap_toast), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * lIntent is assigned only here, and onCameraChange and handleMessage read it. connect()
     * completes asynchronously, and onConnected then starts the updates.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        lIntent=getIntent();
        setUpLocationClientIfNeeded();

        mLocationClient.connect();

    }

    /**
     * Creates the client once and reuses it across resumes; onPause disconnects it but keeps the
     * object.
     */
    private void setUpLocationClientIfNeeded() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(this, this, this);
        }
    }

    /**
     * Whenever a map is available, setUpMap runs, so it runs on every resume, and twice on first
     * start (onCreate and onResume). Each run builds a new callback and location controller.
     */
    private void setUpMapIfNeeded() {

        if (mMap == null) {

            mMap = ((SupportMapFragment) getSupportFragmentManager().
                    findFragmentById(R.id.googleMap)).getMap();
            if (mMap != null) {
                setUpMap();
            }
        }else{
            setUpMap();
        }




    }

    /**
     * In the default mode, locationController is created here; onMyLocationButtonClick and
     * MyLocationCallBack call it directly.
     */
    private void setUpMap() {
        if (locationMode){
            checkGPS(this);
        }else{
            myLocationCallBack = new MyLocationCallBack();
            locationController=new BaiduLocationController(this,myLocationCallBack);
            startBaiduLocation();
        }

        initWedget();
    }

    /**
     * Enabling my-location shows the map's location button, whose taps arrive in
     * onMyLocationButtonClick. Rotation gestures and the compass are turned off.
     */
    private void initWedget() {
        mMap.setOnMarkerClickListener(this);
        mMap.setOnCameraChangeListener(this);
        mMap.setMyLocationEnabled(true);
        mMap.setOnMyLocationButtonClickListener(this);
        UiSettings uiSettings = mMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
    }

    /**
     * Replaces every marker with one at the tapped point and centres there at zoom 15.5.
     */
    @Override
    public void onMapClick(LatLng point) {
        mMap.clear();
        addMarker(point, R.mipmap.map_marker);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(point)      // Sets the center of the map to the clicked point
                .zoom(15.5f)                   // Sets the zoom
                .bearing(0)                // Sets the orientation of the camera to north
                .tilt(25)                   // Sets the tilt of the camera to 25 degrees
                .build();                   // Creates a CameraPosition from the builder
        changeCamera(cameraPosition);
    }

    /**
     * Title and snippet are built from the LatLng's string form. The Marker is returned so callers
     * can store it for click lookup.
     */
    private Marker addMarker(LatLng point,int icon){
        Marker mk=mMap.addMarker(new MarkerOptions()
                .position(point)
                .title(""+point)
                .snippet("snippet"+point)
                .icon(BitmapDescriptorFactory
                        .fromResource(icon)));
        Log.e("addMarker",mk.toString());
        return mk;
    }

    /**
     * Sets isAutoAnimate before starting the animation, so the camera changes it causes reach
     * onCameraChange with the flag already true.
     */
    private void animateTo(LatLng point){

        isAutoAnimate=true;
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(point)      // Sets the center of the map to the given point
                .zoom(15.2f)                   // Sets the zoom
                .bearing(0)                // Sets the orientation of the camera to north
                .tilt(25)                   // Sets the tilt of the camera to 25 degrees
                .build();                   // Creates a CameraPosition from the builder
        changeCamera(cameraPosition);

    }
    /**
     * Animates over 50 ms; both completion callbacks do nothing.
     */
    private void changeCamera(CameraPosition cameraPosition) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);

        mMap.animateCamera(cameraUpdate, 50, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Clears the map and both parallel lists, then draws filtered entries. With flag 0 and an
     * empty category, every entry with a known code is drawn; with a category, only entries whose
     * lower-cased code equals it. Any other flag matches the Hotel name against the category
     * argument, ignoring case. For codes ["HOTEL","Shop","bar"] and category "", markers go to
     * indices 0 and 1; with "shop", only the second entry is drawn, at index 0.
     */
    public void addMarker(List<Hotel> list,String category,int flag){
        Hotel hotel;
        Marker mk;
        int length=list.size();
        int markIndex=0;
        mMap.clear();
        allMarkerList.clear();
        markHotelList.clear();
        for(int i=0;i<length;i++){
            hotel=list.get(i);
            LatLng point=new LatLng(hotel.getLat(),hotel.getLng());
            if(flag==0){
                if(TextUtils.isEmpty(category)){
                    if(markIcon.containsKey(hotel.getFirstCategoryCode().toLowerCase())){
                        mk = addMarker(point, markIcon.get(hotel.getFirstCategoryCode().toLowerCase()));
                        // markIndex grows only when a marker is added, so skipped entries leave no
                        // gaps; the paired entry is taken from allHotelList at the loop index i.
                        allMarkerList.add(markIndex,mk);
                        markHotelList.add(markIndex, allHotelList.get(i));
                        markIndex++;
                    }
                }else{
                    if(markIcon.containsKey(hotel.getFirstCategoryCode().toLowerCase())) {
                        if (hotel.getFirstCategoryCode().toLowerCase().equals(category)) {
                            mk = addMarker(point, markIcon.get(hotel.getFirstCategoryCode().toLowerCase()));
                            allMarkerList.add(markIndex,mk);
                            markHotelList.add(markIndex, allHotelList.get(i));
                            markIndex++;
                        }
                    }
                }
            }else{
                if(markIcon.containsKey(hotel.getFirstCategoryCode().toLowerCase())) {
                    if (hotel.getName().equalsIgnoreCase(category)) {
                        mk = addMarker(point, markIcon.get(hotel.getFirstCategoryCode().toLowerCase()));
                        allMarkerList.add(markIndex, mk);
                        markHotelList.add(markIndex, allHotelList.get(i));
                        markIndex++;
                    }
                }
            }


        }
    }
    /**
     * Draws every search result with a known category code, pairing each marker with the same
     * element of the list passed in.
     */
    public void addSearchMarker(List<Hotel> list){
        Hotel hotel;
        Marker mk;
        int length=list.size();
        int markIndex=0;
        mMap.clear();
        allMarkerList.clear();
        markHotelList.clear();
        for(int i=0;i<length;i++){
            hotel=list.get(i);
            LatLng point=new LatLng(hotel.getLat(),hotel.getLng());

            if(markIcon.containsKey(hotel.getFirstCategoryCode().toLowerCase())) {
                    mk = addMarker(point, markIcon.get(hotel.getFirstCategoryCode().toLowerCase()));
                    allMarkerList.add(markIndex, mk);
                    markHotelList.add(markIndex, list.get(i));
                    markIndex++;

            }

        }
    }
    /**
     * Finds the tapped marker by comparing ids across allMarkerList and opens the detail dialog
     * for the Hotel at the matching index. Markers not in the list, such as the location marker,
     * open nothing. Returning true consumes the click, so the map's default info window and camera
     * move do not happen.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        for(int j=0;j<allMarkerList.size();j++){
            if(marker.getId().equals(allMarkerList.get(j).getId())){
                CustomDialogUtil.showHotspotDetailDialog(mContext, Methodstatic.getScreenWidth(mContext), Methodstatic.getScreenHeight(mContext), markHotelList.get(j));
            }
        }
        return true;
    }

    /**
     * Re-arms isFirstLocationSuccess so the next LOCATION_SUCCESS redraws. If the client is
     * connected and has a last location, that fix is used at once as a Google coordinate. In every
     * case it sets isReLocation and calls locationController.start(1). Returning true stops the
     * map's own recentering, so the camera moves only through handleMessage.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        isFirstLocationSuccess = true;
        if (mLocationClient!=null&&mLocationClient.isConnected()){
            Location myLocation = mLocationClient.getLastLocation();
            if (myLocation!=null){
                dLati = myLocation.getLatitude();
                dLngi = myLocation.getLongitude();
                isGoogleLocation = true;
                handler.sendEmptyMessage(LOCATION_SUCCESS);
                LocationCommon.saveLocationData(GoogleMapActivity.this,myLocation);
            }
        }

        isReLocation=true;
        locationController.start(1);
        return true;
    }

    /**
     * Play services updates are only saved through LocationCommon; they do not move the map.
     */
    @Override
    public void onLocationChanged(Location location) {
        LocationCommon.saveLocationData(GoogleMapActivity.this,location);
    }

    /**
     * Requests updates only after connecting; onPause's disconnect ends them.
     */
    @Override
    public void onConnected(Bundle bundle) {
        mLocationClient.requestLocationUpdates(REQUEST, this);  // LocationListener
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Stops both location sources while the activity is hidden; onResume reconnects the client and
     * setUpMap starts a new controller.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mLocationClient != null)
            mLocationClient.disconnect();
        if (locationController != null)
            locationController.stop();
    }

    /**
     * Drops pending messages so handleMessage, which touches mMap and the views, does not run
     * after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * When GPS is off, it prompts and starts no location. Otherwise it shows a progress dialog
     * that Back can cancel but an outside touch cannot; handleLocationResult dismisses it.
     */
    private void checkGPS(final Context context){
        if(!GPSManager.isOPen(context)){
            Toast.makeText(context,getString(R.string.open_gps_settings_prompt),Toast.LENGTH_LONG).show();
            showIsOpenGPSSettingsDialog(context);
        }else{
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.txt_locating));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.show();
            startLocation();

        }
    }
    // 启动定位
    protected void startLocation() {
        // Updates are requested only when fine or coarse permission is held: GPS provider, at
        // least 1 ms and 8 m between fixes. Each listener event ends in handleLocationResult, and
        // provider-disabled counts as a failed fix.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 8, new android.location.LocationListener() {

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    //位置状态发生改变
                    Log.w("Location", "onStatusChanged");
                }

                @Override
                public void onProviderEnabled(String provider) {
                    //位置状态可用
                    if (ActivityCompat.checkSelfPermission(GoogleMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(GoogleMapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        handleLocationResult(locationManager.getLastKnownLocation(provider));
                        Log.w("Location", "onProviderEnabled");
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {
                    //位置状态不可用
                    handleLocationResult(null);
                    Log.w("Location", "onProviderDisabled");

                }

                @Override
                public void onLocationChanged(Location location) {
                    //位置信息发生改变
                    handleLocationResult(location);
                    Log.w("Location", "onLocationChanged");
                }
            });
        }
    }

    // 处理定位结果
    protected void handleLocationResult(Location location) {
        // A non-null fix replaces dLati/dLngi, posts LOCATION_SUCCESS and is saved; null shows the
        // failure toast. The progress dialog is dismissed in both cases.
        if (location != null) {
            dLati = location.getLatitude();
            dLngi = location.getLongitude();
            handler.sendEmptyMessage(LOCATION_SUCCESS);
            LocationCommon.saveLocationData(GoogleMapActivity.this,location);
        } else {
            Toast.makeText(this,getString(R.string.location_fail),Toast.LENGTH_LONG).show();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void startBaiduLocation(){
    }


    /**
     * Sizes the prompt to the screen width less 20 and half the screen height less 20. Yes opens
     * the GPS settings and closes the dialog; No only closes it.
     */
    private void showIsOpenGPSSettingsDialog(final Context context) {
        final CustomDialog dialog = new CustomDialog(context, Methodstatic.getScreenWidth(context)-20, Methodstatic.getScreenHeight(context)/2-20, R.layout.dialog_prompt, R.style.Theme_dialog);
        TextView content = (TextView) dialog.findViewById(R.id.dialog_content);
        Button yesBtn = (Button) dialog.findViewById(R.id.dialog_yes_btn);
        Button noBtn = (Button) dialog.findViewById(R.id.dialog_no_btn);
        content.setText(R.string.open_gps_settings_prompt);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GPSManager.openGPSSettings(context);
                dialog.dismiss();
            }
        });
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Clears isAutoAnimate on any camera change when the intent has no "ssid". When "ssid" is set,
     * it waits until moveTimes reaches 4: the first three changes leave the flag true and the
     * fourth clears it.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        moveTimes++;
        if(lIntent.getStringExtra("ssid")==null||lIntent.getStringExtra("ssid").equals("")||moveTimes>=4) {
            if (isAutoAnimate) {
                isAutoAnimate = false;
            }
        }
    }

    /**
     * The bundle is tested for a category, then search text, then the relocate branch.
     * sendEmptyMessage yields an empty bundle, so location fixes always reach the relocate branch.
     * Returning true marks every message as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){

            case LOCATION_SUCCESS:
                Bundle b=msg.getData();
                if(!b.isEmpty()&&!TextUtils.isEmpty(b.getString("category"))){
                    mMap.clear();
                    addMarker(allHotelList, b.getString("category"),0);
                }else if(!b.isEmpty()&&!TextUtils.isEmpty(b.getString("searchText"))){
                    mMap.clear();
                    addMarker(allHotelList, b.getString("searchText"),1);
                }else{
                    // The flag is cleared at once, so later fixes update dLati/dLngi without
                    // redrawing until something sets it true again.
                    if(isFirstLocationSuccess){
                        isFirstLocationSuccess = false;
                        // On entry with a non-empty "ssid" and no user relocation, the map centres
                        // on the intent's "lati"/"longi" extras and marks that single point.
                        if(lIntent.getStringExtra("ssid")!=null&&!lIntent.getStringExtra("ssid").equals("")&&isReLocation==false){
                            double longi=lIntent.getDoubleExtra("longi",116.48568500000002);
                            double lati=lIntent.getDoubleExtra("lati",39.91226666666667);
                            Hotel hotel=new Hotel();
                            hotel.setLng(longi);
                            hotel.setLat(lati);
                            mMap.clear();
                            LatLng point=new LatLng(lati,longi);
                            animateTo(point);
                            List<Hotel>mlist=new ArrayList<Hotel>();
                            mlist.add(hotel);
                            addMarker(mlist, "",0);
                        }else{
                            mMap.clear();
                            // Google fixes are used as they are. Other fixes pass through
                            // CoordinateTransform.bd_decrypt, and the converted point is saved.
                            if(isGoogleLocation){
                                locationPoint = new LatLng(dLati, dLngi);
                            }else{
                                locationPoint = CoordinateTransform.bd_decrypt(dLati,dLngi);
                                BDLocation bdLocation = new BDLocation();
                                bdLocation.setLongitude(locationPoint.longitude);
                                bdLocation.setLatitude(locationPoint.latitude);
                                LocationCommon.saveLocationData(GoogleMapActivity.this,bdLocation);

                            }
                            addMarker(locationPoint, R.mipmap.map_location_btn_press);
                            animateTo(locationPoint);
                            addMarker(allHotelList, "",0);
                        }
                    }

                }
                break;

            // Draws searchHotelList after a flag-1 load; parseJson posts this only when the
            // response was accepted.
            case SEARCH_MAEKER:
                addSearchMarker(searchHotelList);
                break;
            case SEARCH_FAIL:
                Toast.makeText(mContext, getString(R.string.txt_search_nearby_hotspot_fail), Toast.LENGTH_SHORT).show();
                break;
        }
        return true;
    }

    /**
     * TreeMap keeps the parameters in sorted key order, so the map hands its keys to
     * generateParamStr alphabetically, and the signature is computed over that same string. On
     * success the body goes to parseJson with the caller's flag. A failure is only logged, and no
     * message is posted.
     */
    public void loadData(String account, String cityCode , String category,String name ,String lat,  String lng,final int flag){
        TreeMap<String, Object> map = new TreeMap();
        map.put("account", account);
        map.put("cityCode", cityCode);
        map.put("category", category);
        map.put("name",name );
        map.put("lng",lat);
        map.put("lat", lng);
        String paramStr = Methodstatic.generateParamStr(map);

        String url = "http://api.tripservice.example:8080/yms/merchantapi.i" + "?m=searchMerchant&" + paramStr + "&signature=" + Methodstatic.getHmacSHA1(paramStr, "YOUR_SIGNATURE_KEY");
        Log.i(TAG, "url---->" + url);
        HttpUtils httpUtils = new HttpUtils();

        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                Log.i(TAG, "responseInfo---->" + responseInfo.result);

                parseJson(responseInfo.result,flag);


            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i(TAG, "onFailure" + s);
                e.printStackTrace();

            }
        });
    }

    /**
     * Ignores null, "null" and empty bodies. Results are taken only when MsgCode is "000000" and
     * MsgData is present and not "null". Each array element is deserialized with Gson and null
     * results are skipped. Nothing clears the target list here, so repeated flag-0 loads would
     * append. A JSONException, including a missing MsgCode, is logged, and the elements added
     * before it stay.
     */
    public void parseJson(String json,int flag ){
        Log.i(TAG, "parseJson---->" + json);
        if (json == null || json.equals("null") || TextUtils.isEmpty(json)){

            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.getString("MsgCode").equals("000000") && jsonObject.has("MsgData") && !jsonObject.getString("MsgData").equals("null")){
                Hotel hotel;
                Gson gson = new Gson();
                JSONArray array = jsonObject.getJSONArray("MsgData");
                for (int i = 0; i < array.length(); i++){
                     hotel = gson.fromJson(array.getString(i), Hotel.class);
                    if(hotel!=null){
                        if(flag==0){
                            allHotelList.add(hotel);
                        }else{
                            searchHotelList.add(hotel);
                        }

                    }
                }
                // Flag-0 results are not drawn here; they wait for the next LOCATION_SUCCESS.
                if(flag==1){
                    Message msg=new Message();
                    msg.what=SEARCH_MAEKER;
                    handler.sendMessage(msg);
                }

            }
        }catch (JSONException e1){
            e1.printStackTrace();

        }
    }

/**
 * 百度定位回调类
 */
    class MyLocationCallBack extends LocationCallBack {
        /**
         * Stores the fix as non-Google, so handleMessage runs it through bd_decrypt, then posts
         * LOCATION_SUCCESS and saves it.
         */
        @Override
        public void locationSuccess(BDLocation bdLocation) {

            dLati = bdLocation.getLatitude();
            dLngi = bdLocation.getLongitude();
            isGoogleLocation=false;
            handler.sendEmptyMessage(LOCATION_SUCCESS);
            LocationCommon.saveLocationData(GoogleMapActivity.this,bdLocation);
        }

        /**
         * Shows the failure toast only for location types 67 or 68, but calls
         * locationController.start(2) after every failure.
         */
        @Override
        public void locationFail(BDLocation bdLocation) {

            if(bdLocation.getLocType()==67||bdLocation.getLocType()==68){
                Toast.makeText(GoogleMapActivity.this,getString(R.string.location_fail),Toast.LENGTH_SHORT).show();

            }
            locationController.start(2);
        }
    }

}
