/*
 * Shows a Mapbox map centred on the city passed in the launching intent, fetches merchants for
 * that city with a signed HTTP GET, and draws them as markers with category icons. onCreate
 * resolves the city through AllCityDBUtil and starts a type 0 load, which fills hotelList. A type
 * 1 search load fills searchList instead. After each successful parse, parseJson waits for the
 * map, stores it in mapbox and calls initMarker to redraw. The category buttons only redraw from
 * hotelList without a new request, and a marker tap looks its title up in hotelList to open a
 * detail dialog.
 */
package com.lx.triptogether;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bean.CityModel;
import bean.Hotel;
import bean.UserBean;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.mapbox.mapboxsdk.MapboxAccountManager;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import dbUtils.AllCityDBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CustomDialogUtil;
import utils.Methodstatic;
import utils.SharedPreferencesUtils;

/**
 * 地图模块
 */
public class MapBoxActivity extends Activity implements View.OnClickListener {
    private String TAG = "MapBoxActivity";
    private MapView mapView;
    private Button titleback_btn;
    private UserBean user;
    private String account = "";
    private String category = "";
    private String name = "";
    /**
     * Filled by type 0 loads; parseJson only appends to it, and nothing in this class clears it.
     */
    private List<Hotel> hotelList = new ArrayList<>();
    /**
     * Filled by type 1 (search) loads; cleared at the start of every loadData call, before the
     * response arrives.
     */
    private List<Hotel> searchList = new ArrayList<>();
    private TextView title_tv, back_tv;
    private LinearLayout type_layout;
    private TextView type_hotel, type_shop, type_view, type_cate;
    private EditText map_search_et;
    private Button map_search_btn;
    private TextView typename_tv;
    private CityModel cityModel;
    RelativeLayout back_layout;
    private Button type_btn;
    /**
     * Keys are the lower-cased first category codes of a Hotel, which are also the tag strings
     * onClick passes to initMarker; values are the marker drawables.
     */
    HashMap<String, Integer> markIcon = new HashMap<>();
    /**
     * Stays null until the first successful parse reaches the getMapAsync callback; initMarker
     * returns early while it is null, so category taps before then draw nothing.
     */
    private MapboxMap mapbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Mapbox account manager is started with the access token before setContentView
        // inflates the layout that holds the MapView.
        MapboxAccountManager.start(this, getString(R.string.access_token));
        setContentView(R.layout.acticity_mapbox);
        cityModel = (CityModel) getIntent().getSerializableExtra("city");
        // The intent's city is used only for its code; the CityModel kept afterwards is the one
        // AllCityDBUtil returns for that code, and initMarker reads its centre and max
        // coordinates.
        cityModel = AllCityDBUtil.getCity(TripTogetherApplication.getInstance(), cityModel.getCityCode());
        markIcon.put("cate", R.mipmap.map_food1);
        markIcon.put("view", R.mipmap.map_place1);
        markIcon.put("hotel", R.mipmap.map_hotel1);
        markIcon.put("shop", R.mipmap.map_shopping1);
        mapView = (MapView) findViewById(R.id.mapview);
        // MapView must get onCreate with the saved state before use; the lifecycle overrides at
        // the end forward the remaining callbacks.
        mapView.onCreate(savedInstanceState);
        user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        // Without a stored user, account stays the empty string and is still sent as a request
        // parameter.
        if (user != null)
            account = user.getAccount();
        title_tv = (TextView) findViewById(R.id.title_tv);
        back_tv = (TextView) findViewById(R.id.back_tv);
        titleback_btn = (Button) findViewById(R.id.titleback_btn);
        type_layout = (LinearLayout) findViewById(R.id.type_layout);
        type_hotel = (TextView) findViewById(R.id.type_hotel);
        type_view = (TextView) findViewById(R.id.type_view);
        type_shop = (TextView) findViewById(R.id.type_shop);
        type_cate = (TextView) findViewById(R.id.type_cate);
        map_search_btn = (Button) findViewById(R.id.map_search_btn);
        typename_tv = (TextView) findViewById(R.id.type_tv);
        type_btn = (Button) findViewById(R.id.search_iv);
        map_search_et = (EditText) findViewById(R.id.map_search_et);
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
        back_layout = (RelativeLayout) findViewById(R.id.back_layout);
        back_layout.setClickable(true);
        back_layout.setOnClickListener(this);

        // First load: category and name are still empty and type is 0, so the response goes into
        // hotelList and initMarker draws all of it.
        loadData(account, cityModel.getCityCode(), category, name, "", "", 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //回退
            case R.id.back_layout:
            case R.id.back_tv:
            case R.id.titleback_btn:
                finish();
                break;
            case R.id.type_tv:
                if (type_layout.getVisibility() == View.VISIBLE) {
                    type_layout.setVisibility(View.GONE);
                    map_search_btn.setClickable(true);
                } else {
                    type_layout.setVisibility(View.VISIBLE);
                    map_search_btn.setClickable(false);
                }
                map_search_btn.setClickable(type_layout.getVisibility() != View.VISIBLE);
                break;
            // Each category choice hides the panel and redraws only the hotelList entries whose
            // lower-cased category equals the tag; no request is made.
            case R.id.type_hotel:
                type_layout.setVisibility(View.GONE);
                map_search_btn.setClickable(true);
                initMarker("hotel", 0);
                break;
            case R.id.type_view:
                type_layout.setVisibility(View.GONE);
                map_search_btn.setClickable(true);
                initMarker("view", 0);
                break;
            case R.id.type_shop:
                type_layout.setVisibility(View.GONE);
                map_search_btn.setClickable(true);
                initMarker("shop", 0);
                break;
            case R.id.type_cate:
                type_layout.setVisibility(View.GONE);
                map_search_btn.setClickable(true);
                initMarker("cate", 0);
                break;
            case R.id.map_search_btn:
                // A non-blank query is stored in name and loaded as type 1; category is still the
                // empty string here, since no code in this class assigns it.
                if (!TextUtils.isEmpty(map_search_et.getText().toString().trim())) {
                    name = map_search_et.getText().toString().trim();
                    loadData(account, cityModel.getCityCode(), category, name, "", "", 1);
                } else {
                    // A blank query redraws all of hotelList, which replaces any markers from an
                    // earlier search.
                    initMarker("", 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化
     *
     * @param tag
     */
    public void initMarker(String tag, int type) {
        //搜索无结果时不刷新
        if (!tag.equals("") || type != 1 || searchList.size() != 0) {
            // The enclosing test skips only the case of an empty tag, type 1 and an empty
            // searchList. Beyond that, nothing can be drawn until the map callback has set mapbox.
            if (mapbox == null) {
                return;
            }
            // Removes every marker, including the city marker, so each call redraws from scratch.
            mapbox.clear();
            double lat;
            double lng;
            // A zero centre coordinate falls back to the max coordinate, and latitude and
            // longitude are chosen independently. For example, center_lat 0 and max_lat 31.2 give
            // lat 31.2, while a non-zero center_lng is still used as it is.
            if (cityModel.getCenter_lat() != 0) {
                lat = cityModel.getCenter_lat();
            } else {
                lat = cityModel.getMax_lat();
            }
            if (cityModel.getCenter_lng() != 0) {
                lng = cityModel.getCenter_lng();
            } else {
                lng = cityModel.getMax_lng();
            }
            // The camera is recentred at zoom 15 on every redraw, so a user's pan or zoom is reset
            // by any category or search action.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(lat, lng))
                    .zoom(15)
                    .build();
            mapbox.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            MarkerViewOptions city_marker = new MarkerViewOptions() //默认中心点坐标
                    .position(new LatLng(lat, lng));
            // The click listener searches hotelList by title, so tapping this marker opens a
            // dialog only if some merchant has the same name as the city.
            city_marker.title(cityModel.getCityName());
            mapbox.addMarker(city_marker);
            // Type 0 draws from hotelList, filtered by tag unless the tag is empty; any other type
            // draws all of searchList and ignores the tag.
            if (type == 0) {
                if (tag.equals("")) {
                    //全部
                    for (Hotel hotel : hotelList) {
                        MarkerViewOptions mark = new MarkerViewOptions()
                                .position(new LatLng(hotel.getLat(), hotel.getLng()));
                        IconFactory iconFactory = IconFactory.getInstance(TripTogetherApplication.getInstance());
                        // The icon is looked up by the lower-cased first category code. For
                        // example, "HOTEL" becomes "hotel", which maps to R.mipmap.map_hotel1.
                        Drawable iconDrawable = ContextCompat.getDrawable(TripTogetherApplication.getInstance(), markIcon.get(hotel.getFirstCategoryCode().toLowerCase()));
                        Icon icon = iconFactory.fromDrawable(iconDrawable);
                        mark.icon(icon);
                        mark.title(hotel.getName());
                        mapbox.addMarker(mark);
                    }
                } else {
                    for (Hotel hotel : hotelList) {
                        // The tag is compared against the lower-cased code, so it must be lower
                        // case, as the onClick callers pass it.
                        if (tag.equals(hotel.getFirstCategoryCode().toLowerCase())) {

                            MarkerViewOptions mark = new MarkerViewOptions()
                                    .position(new LatLng(hotel.getLat(), hotel.getLng()));
                            IconFactory iconFactory = IconFactory.getInstance(TripTogetherApplication.getInstance());
                            Drawable iconDrawable = ContextCompat.getDrawable(TripTogetherApplication.getInstance(), markIcon.get(hotel.getFirstCategoryCode().toLowerCase()));
                            Icon icon = iconFactory.fromDrawable(iconDrawable);
                            mark.icon(icon);
                            mark.title(hotel.getName());
                            mapbox.addMarker(mark);
                        }
                    }
                }
            } else {
                //点击搜索
                for (Hotel hotel : searchList) {
                    MarkerViewOptions mark = new MarkerViewOptions()
                            .position(new LatLng(hotel.getLat(), hotel.getLng()));
                    IconFactory iconFactory = IconFactory.getInstance(TripTogetherApplication.getInstance());
                    Drawable iconDrawable = ContextCompat.getDrawable(TripTogetherApplication.getInstance(), markIcon.get(hotel.getFirstCategoryCode().toLowerCase()));
                    Icon icon = iconFactory.fromDrawable(iconDrawable);
                    mark.icon(icon);
                    mark.title(hotel.getName());
                    mapbox.addMarker(mark);
                }
            }
        }
    }

    /**
     * 加载网络数据
     */
    public void loadData(String account, String cityCode, String category, String name, String lat, String lng, final int type) {
        // A TreeMap keeps the parameters sorted by key, so generateParamStr builds them in a fixed
        // order, and the signature is computed over exactly the string that is sent.
        TreeMap<String, Object> paramMap = new TreeMap<>();
        paramMap.put("account", account);
        paramMap.put("cityCode", cityCode);
        paramMap.put("category", category);
        paramMap.put("name", name);
        paramMap.put("lng", lat);
        paramMap.put("lat", lng);
        String paramStr = Methodstatic.generateParamStr(paramMap);
        // The HMAC-SHA1 of paramStr is appended as the signature parameter after the other
        // parameters.
        String url = "http://api.example:8080/yms/merchantapi.i?m=searchMerchant&" + paramStr + "&signature=" + Methodstatic.getHmacSHA1(paramStr, "YOUR_SIGNING_KEY");
        Log.i(TAG, "url---->" + url);
        HttpUtils httpUtils = new HttpUtils();
        // The search results are cleared before the request goes out, so a failed or empty search
        // leaves searchList empty.
        searchList.clear();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i(TAG, "responseInfo---->" + responseInfo.result);
                // type is carried through so that parseJson knows which list to fill and what
                // initMarker should draw.
                parseJson(responseInfo.result, type);
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A failure is only logged; the map keeps whatever markers it had.
                Log.i(TAG, "onFailure" + s);
                e.printStackTrace();
            }
        });
    }

    /**
     * 解析json
     *
     * @param json
     */
    public void parseJson(String json, final int type) {
        Log.i(TAG, "parseJson---->" + json);
        // A null response, an empty response or the literal text "null" is ignored without
        // touching the lists or the map.
        if (json != null && !json.equals("null") && !TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String MsgCode = jsonObject.getString("MsgCode");
                // Only MsgCode "000000" with a non-null MsgData is used. Any other code is
                // ignored, and a missing MsgCode throws a JSONException that is caught below.
                if (MsgCode.equals("000000") && jsonObject.has("MsgData") && !jsonObject.getString("MsgData").equals("null")) {
                    Gson gson = new Gson();
                    JSONArray jsonArray = jsonObject.getJSONArray("MsgData");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each array element is turned back into a JSON string and mapped by Gson
                        // to a Hotel. Type 0 appends it to hotelList, type 1 to searchList, and
                        // any other type drops it.
                        Hotel hotel = gson.fromJson(jsonArray.getString(i), Hotel.class);
                        if (hotel != null && type == 0) {
                            hotelList.add(hotel);
                        } else if (hotel != null && type == 1) {
                            searchList.add(hotel);
                        }
                    }
                    // getMapAsync is requested after every successful parse. Its callback
                    // reassigns mapbox, redraws, and registers the marker click listener again.
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(MapboxMap mapboxMap) {
                            mapbox = mapboxMap;
                            // The category field is always empty here, so type 0 draws all of
                            // hotelList and type 1 draws all of searchList.
                            initMarker(category, type);
                            mapbox.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(@NonNull Marker marker) {
                                    // Matching is by title against hotelList only, so a search
                                    // result opens a dialog only if a merchant with that name was
                                    // also in a type 0 load. Several merchants with the same name
                                    // each open a dialog.
                                    for (Hotel hotel : hotelList) {
                                        if (marker.getTitle().equals(hotel.getName())) {
                                            CustomDialogUtil.showHotspotDetailDialog(MapBoxActivity.this, Methodstatic.getScreenWidth(MapBoxActivity.this), Methodstatic.getScreenHeight(MapBoxActivity.this), hotel);
                                        }
                                    }
                                    // Returning true consumes the click, so Mapbox does not open
                                    // its default info window for the marker.
                                    return true;
                                }
                            });
                            mapbox.getMyLocation();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This and the following overrides forward each activity lifecycle callback to the MapView,
     * which the Mapbox SDK needs to manage its rendering and resources.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
