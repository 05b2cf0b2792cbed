/*
 * Builds a travel home screen that shows ranked hot destinations, hotels and food for one chosen
 * city, shows the current Wi‑Fi or mobile network status, and sends each tap to another activity.
 * On each start it loads the hot-destination grid, which falls back to a disk cache, and connects
 * a Play services location client. A location fix comes from that client, from the Baidu
 * controller, or from the platform LocationManager, and each one posts LOCATION_SUCCESS to the
 * handler. The handler then calls readLocation, which turns the coordinates into locationCity and
 * calls initData to load the hotel and food rankings. The shared state is latitude/longitude,
 * written by several listeners, and locationCity, read by the request builders and click handlers.
 * WLan probe results come back as handler messages that refresh the network status views.
 */
package frament;

import adapter.HotDesGvAdapter;
import adapter.HotLvAdapter;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.CityModel;
import bean.HotCity;
import bean.Hotel;
import bean.UserBean;

import com.baidu.location.BDLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lx.triptogether.CityListActivity;
import com.lx.triptogether.CountryPlaceActivity;
import com.lx.triptogether.DetailsActivity;
import com.lx.triptogether.HotelListActivity;
import com.lx.triptogether.LocalHotelActivity;
import com.lx.triptogether.NearbyActivity;
import com.lx.triptogether.PlaceActivity;
import com.lx.triptogether.R;
import com.lx.triptogether.SearchActivity;
import com.lx.triptogether.TripTogetherApplication;
import com.lx.triptogether.WifiActivity;
import com.mapbox.mapboxsdk.location.LocationServices;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import location.BaiduLocationController;
import location.LocationCallBack;
import location.LocationCommon;

import map.core.CoordinateTransform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CacheUtil;
import utils.Methodstatic;
import utils.SharedPreferencesUtils;

import view.MyGridview;
import view.MyListview;

import renmerix.WLanLoginCacheController;

/**
 * The fragment is its own click and item-click listener, its own Handler.Callback for location and
 * WLan messages, and its own Play services connection callback, failure listener and location
 * listener, so all these paths share the fields below.
 */
public class RankFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        Handler.Callback, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener {
    private View view;
    private RelativeLayout search_btn;
    private Button wifi_btn, destination_tv;
    private TextView wifiname_tv, btn_location;
    private TextView hotel_tv, food_tv, sign_tv, shopping_tv;
    private MyListview hot_listview;
    /**
     * These two sections are shown only while their list has items: jingpintuijian holds the food
     * list and hottuijian holds the hotel list.
     */
    RelativeLayout jingpintuijian, hottuijian;
    private MyListview goods_listview;
    private MyGridview hot_gridview;
    private UserBean user;
    /**
     * Backs the hot-destination grid and is refilled in place by each response, so a grid position
     * in onItemClick indexes straight into it.
     */
    List<HotCity> list_city = new ArrayList<HotCity>();
    /**
     * Backs goods_listview (lv_hot), and cateList backs hot_listview (lv_jingpin); the adapters
     * hold these same list objects, so they must be cleared and refilled, never reassigned.
     */
    List<Hotel> hotelList = new ArrayList<Hotel>();
    List<Hotel> cateList = new ArrayList<Hotel>();
    /**
     * Scratch buffer filled by parseInfo; each loader copies it into its own list and then clears
     * it, so it holds at most one response at a time.
     */
    List<Hotel> tempList = new ArrayList<Hotel>();
    private RelativeLayout btn_hot_more, btn_hottuijian_more, btn_jingpintuijian_more;
    HotLvAdapter hotelAdapter, cateAdapter;
    HotDesGvAdapter hotGvAdapter;
    /**
     * Starting coordinates, used by readLocation if no fix has arrived yet; every location
     * listener overwrites them.
     */
    double latitude = 39.9138907, longitude = 147.4886421;
    List<CityModel> nowCity = new ArrayList<CityModel>();
    /**
     * The selected city, null until readLocation or a picker result sets it; the ranking loaders
     * and several click cases read its code and name.
     */
    CityModel locationCity;
    private PopupWindow popupwindow = null;
    boolean isFirst = true;
    /**
     * Network status code from 1 to 5, set by setWifiState or by a WifiActivity result, which
     * initWifiState maps to the button label.
     */
    int tag = 1;
    private String TAG = "RankFragment";
    String account = "";

    public WLanLoginCacheController mWLanController = null;
    private Handler mHandler;
    /**
     * Set to true once Play services has given a last location; handleMessage then skips the
     * CoordinateTransform.bd_decrypt step, and the flag stays true for the rest of the fragment's
     * life.
     */
    private boolean isGoogle = false;
    private LocationClient mLocationClient;
    /**
     * Passed to requestLocationUpdates in onConnected: high accuracy, a 5000 ms interval and a 16
     * ms fastest interval.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)         // 5 seconds
            .setFastestInterval(16)    // 16ms
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private LatLng locationPoint;
    /**
     * Message code posted by every location path once latitude/longitude hold a fix; handleMessage
     * reacts by resolving the city.
     */
    private static final int LOCATION_SUCCESS = 0;
    private BaiduLocationController locationController;
    private MyLocationCallBack myLocationCallBack;
    /**
     * Kept so that onStop can remove the platform updates registered in onConnectionFailed.
     */
    private android.location.LocationListener providerListener;
    /**
     * The single Mapbox listener, set on the first Baidu failure and reused after that.
     */
    private com.mapbox.mapboxsdk.location.LocationListener mapboxListener;
    /**
     * Disk cache for the ranking and destination responses, keyed by a section name plus the
     * request URL.
     */
    CacheUtil cacheUtil = new CacheUtil();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.rank_fragment, null);
        // The saved user's account goes into the ranking requests; account stays an empty string
        // when no user is stored.
        user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        if (user != null) {
            account = user.getAccount();
        }
        // initUi must run first because init and every later callback touch the views; init must
        // run before onResume, because probeNetwork dereferences mWLanController.
        initUi();
        init();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The destination grid does not depend on location, so it loads at once while the location
        // client connects; connect leads to onConnected or onConnectionFailed.
        loadHotDestination();
        setUpLocationClientIfNeeded();
        // Only onStart connects and onPause disconnects, so a pause and resume without a stop
        // leaves the client disconnected until the next start.
        mLocationClient.connect();
    }

    /**
     * Turns the current coordinates into locationCity and then loads the rankings; once a city is
     * set, later fixes only refresh the label and reload, without resolving again.
     */
    private void readLocation() {
        if (locationCity != null) {
            btn_location.setText(locationCity.getCityName());
        } else {

            nowCity = Methodstatic.getCity(TripTogetherApplication.getInstance(), latitude,
                    longitude);
            // Exactly one match is taken directly; several matches go to CityListActivity, and
            // that result, request code 1, finishes the job in onActivityResult.
            if (nowCity.size() == 1) {
                locationCity = nowCity.get(0);
                btn_location.setText(locationCity.getCityName());
            } else if (nowCity.size() > 1) {
                Intent intent = new Intent(getActivity(), CityListActivity.class);
                intent.putExtra("citylist", (Serializable) nowCity);
                startActivityForResult(intent, 1);
                // Returns early so initData waits until the user has picked a city; calling it now
                // would read a null locationCity.
                return;
            } else {
                // With no match the label asks the user to choose, and a fixed placeholder city
                // with its own code is set, so the loaders below still have a cityCode to send.
                btn_location.setText("请选择城市");
                locationCity = new CityModel("J", "城市", "日本");
                locationCity.setCityCode("JP010");
            }
        }
        initData();
    }

    /**
     * Fires both ranking requests at once; each one needs locationCity to be non-null, and each
     * fills its own section when the response arrives.
     */
    private void initData() {
        loadHotHotel();
        loadHotCate();
    }

    /**
     * Reads MsgData.items from a ranking response into tempList; the comparisons with "null" catch
     * JSON null values, because org.json getString returns the text "null" for them.
     */
    private void parseInfo(String result, String flag) {
        if (result != null) {
            JSONObject jsonobject;
            try {
                jsonobject = new JSONObject(result);
                if (jsonobject.has("MsgData") && !jsonobject.getString("MsgData").equals("null")) {
                    JSONObject msgData = jsonobject.getJSONObject("MsgData");
                    if (msgData.has("items") && !msgData.getString("items").equals("null")) {
                        JSONArray jsonArray = msgData.getJSONArray("items");
                        Gson gson = new Gson();
                        // The buffer is cleared only when items are present; otherwise it stays
                        // empty because the loaders clear it after every use, and the section then
                        // hides.
                        tempList.clear();
                        // at most the first three items are shown
                        int count;
                        if (jsonArray.length() > 3) {
                            count = 3;
                        } else {
                            count = jsonArray.length();
                        }
                        // For example, 5 items give count 3 and 2 items give count 2; an entry
                        // that Gson turns into null is skipped, so fewer than count may be added.
                        for (int i = 0; i < count; i++) {
                            Hotel hotel = gson.fromJson(jsonArray.getString(i), Hotel.class);
                            if (hotel != null) {
                                tempList.add(hotel);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A parse error partway leaves tempList with the hotels read before it, and the
                // caller still shows those.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The probe result comes back asynchronously as EVENT_TYPE_PROBE_NETWORK or
        // EVENT_TYPE_PROBE_ERROR, and both lead to setWifiState.
        probeNetwork();
    }

    /**
     * Binds the views and wires the listeners; lv_hot shows hotelList and lv_jingpin shows
     * cateList, and both adapters are built over the field lists so that notifyDataSetChanged
     * picks up refills.
     */
    public void initUi() {
        wifiname_tv = (TextView) view.findViewById(R.id.textView1);
        wifi_btn = (Button) view.findViewById(R.id.btn_wifi);
        search_btn = (RelativeLayout) view.findViewById(R.id.btn_search);
        search_btn.setClickable(true);
        btn_location = (TextView) view.findViewById(R.id.btn_location);
        destination_tv = (Button) view.findViewById(R.id.img_destination);
        hotel_tv = (TextView) view.findViewById(R.id.img_hotel);
        food_tv = (TextView) view.findViewById(R.id.img_food);
        sign_tv = (TextView) view.findViewById(R.id.img_landscape);
        shopping_tv = (TextView) view.findViewById(R.id.img_shopping);
        jingpintuijian = (RelativeLayout) view.findViewById(R.id.jingpintuijian);
        hottuijian = (RelativeLayout) view.findViewById(R.id.hottuijian);
        hot_listview = (MyListview) view.findViewById(R.id.lv_jingpin);
        goods_listview = (MyListview) view.findViewById(R.id.lv_hot);
        btn_hot_more = (RelativeLayout) view.findViewById(R.id.btn_hot_more);
        btn_hottuijian_more = (RelativeLayout) view.findViewById(R.id.btn_hottuijian_more);
        btn_jingpintuijian_more = (RelativeLayout) view.findViewById(R.id.btn_jingpintuijian_more);
        btn_hot_more.setClickable(true);
        btn_hottuijian_more.setClickable(true);
        btn_jingpintuijian_more.setClickable(true);
        hot_gridview = (MyGridview) view.findViewById(R.id.gv_hot);
        hotelAdapter = new HotLvAdapter(getActivity(), hotelList);
        cateAdapter = new HotLvAdapter(getActivity(), cateList);
        goods_listview.setAdapter(hotelAdapter);
        hot_listview.setAdapter(cateAdapter);
        hot_gridview.setOnItemClickListener(this);
        hot_listview.setOnItemClickListener(this);
        goods_listview.setOnItemClickListener(this);
        wifi_btn.setOnClickListener(this);
        search_btn.setOnClickListener(this);
        destination_tv.setOnClickListener(this);
        hotel_tv.setOnClickListener(this);
        food_tv.setOnClickListener(this);
        sign_tv.setOnClickListener(this);
        shopping_tv.setOnClickListener(this);
        btn_hot_more.setOnClickListener(this);
        btn_hottuijian_more.setOnClickListener(this);
        btn_jingpintuijian_more.setOnClickListener(this);
        btn_location.setOnClickListener(this);
        btn_location.setClickable(true);
    }

    /**
     * Request codes: 1 is the city list from readLocation, 4 the picker from the location label, 5
     * the picker from the destination button, and 10 with result 6 is WifiActivity; a null data
     * shows the choose-city toast for any request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (requestCode == 1) {
                // The new city is stored before initData, because the loaders read its code.
                locationCity = (CityModel) data.getSerializableExtra("city");
                initData();
                btn_location.setText(locationCity.getCityName());
            }
        } else {
            Toast.makeText(TripTogetherApplication.getInstance(), "请选择城市", Toast.LENGTH_SHORT).show();
        }
        if (requestCode == 10 && resultCode == 6) {// WifiActivity 页面 设置更多可用  重新设置界面wifi状态
            // A missing "tag" extra defaults to 5, which initWifiState labels as the no-network
            // case.
            tag = data.getIntExtra("tag", 5);
            state = data.getStringExtra("wifiname");
            initWifiState();
        }
        if (data != null && requestCode == 4) {
            locationCity = (CityModel) data.getSerializableExtra("cityModel");
            initData();
            btn_location.setText(locationCity.getCityName());
        }
        if (data != null && requestCode == 5) { //选择目的地页面返回
            locationCity = (CityModel) data.getSerializableExtra("cityModel");
            initData();
            btn_location.setText(locationCity.getCityName());
            // A picker started from the destination button goes straight on to NearbyActivity with
            // the new city, as if the button had been tapped with a city already set.
            Intent intent = new Intent().setClass(getActivity(), NearbyActivity.class);
            intent.putExtra("city", locationCity);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btn_location:
                intent = new Intent(getActivity(), PlaceActivity.class);
                intent.putExtra("tag", 4);
                intent.putExtra("tip", 3);
                startActivityForResult(intent, 4);
                break;
            // Without a city, the picker is started with code 5, not 4, so that onActivityResult
            // continues to NearbyActivity after the pick.
            case R.id.img_destination://目的地页面
                if (locationCity == null) {
                    Toast.makeText(TripTogetherApplication.getInstance(), "请选择城市", Toast.LENGTH_LONG)
                            .show();
                    intent = new Intent(getActivity(), PlaceActivity.class);
                    intent.putExtra("tag", 4);
                    intent.putExtra("tip", 3);
                    startActivityForResult(intent, 5);
                } else {
                    intent = new Intent().setClass(getActivity(), NearbyActivity.class);
                    intent.putExtra("city", locationCity);
                    startActivity(intent);
                }
                break;
            case R.id.btn_search://搜索页面
                if (locationCity == null) {
                    Toast.makeText(TripTogetherApplication.getInstance(), "请选择城市", Toast.LENGTH_LONG)
                            .show();
                } else {
                    intent = new Intent().setClass(getActivity(), SearchActivity.class);
                    intent.putExtra("city", locationCity);
                    startActivity(intent);
                }
                break;
            case R.id.btn_wifi://wifi页面
                intent = new Intent(getActivity(), WifiActivity.class);
                startActivityForResult(intent, 10);
                break;
            case R.id.img_hotel:
                intent = new Intent(getActivity(), PlaceActivity.class);
                intent.putExtra("tag", 2);
                intent.putExtra("type", 0);
                intent.putExtra("flag", "酒店");
                startActivity(intent);
                break;
            case R.id.img_food:
                intent = new Intent().setClass(getActivity(), PlaceActivity.class);
                intent.putExtra("tag", 2);
                intent.putExtra("type", 0);
                intent.putExtra("flag", "美食");
                startActivity(intent);
                break;
            case R.id.img_landscape:
                intent = new Intent().setClass(getActivity(), PlaceActivity.class);
                intent.putExtra("tag", 2);
                intent.putExtra("type", 0);
                intent.putExtra("flag", "景点");
                startActivity(intent);
                break;
            case R.id.img_shopping:
                intent = new Intent().setClass(getActivity(), PlaceActivity.class);
                intent.putExtra("tag", 2);
                intent.putExtra("type", 0);
                intent.putExtra("flag", "购物");
                startActivity(intent);
                break;
            case R.id.btn_hot_more:
                Intent hotelIntent = new Intent(getActivity(), LocalHotelActivity.class);
                startActivity(hotelIntent);
                break;
            // This case and the next read locationCity directly, so they assume that a city has
            // already been resolved or picked.
            case R.id.btn_hottuijian_more:
                intent = new Intent().setClass(getActivity(), HotelListActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("flag", "酒店");
                intent.putExtra("city", locationCity.getCityName());
                intent.putExtra("cityCode", locationCity.getCityCode());
                startActivity(intent);
                break;
            case R.id.btn_jingpintuijian_more:
                intent = new Intent().setClass(getActivity(), HotelListActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("flag", "美食");
                intent.putExtra("city", locationCity.getCityName());
                intent.putExtra("cityCode", locationCity.getCityCode());
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            case R.id.gv_hot:
                HotCity city = list_city.get(position);
                // a two-letter code stands for a country
                if (city.getcCode().length() == 2) {
                    Intent intent = new Intent().setClass(this.getActivity(), CountryPlaceActivity.class);
                    intent.putExtra("cityCode", city.getcCode());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent().setClass(this.getActivity(), HotelListActivity.class);
                    intent.putExtra("type", 0);
                    intent.putExtra("flag", "酒店");
                    intent.putExtra("city", city.getcName());
                    intent.putExtra("cityCode", city.getcCode());
                    startActivity(intent);
                }
                break;
            case R.id.lv_hot:
                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                intent.putExtra("id", hotelList.get(position).getId());
                intent.putExtra("name", hotelList.get(position).getName());
                intent.putExtra("category", "hotel");
                intent.putExtra("type", 0);
                startActivity(intent);
                break;
            case R.id.lv_jingpin:
                intent = new Intent(getActivity(), DetailsActivity.class);
                intent.putExtra("id", cateList.get(position).getId());
                intent.putExtra("name", cateList.get(position).getName());
                intent.putExtra("category", "cate");
                intent.putExtra("type", 0);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (popupwindow != null && popupwindow.isShowing()) {
            popupwindow.dismiss();// 关闭
            popupwindow = null;
        }
        // the next start's location attempt asks for updates again
        if (providerListener != null) {
            ((LocationManager) TripTogetherApplication.getInstance().getSystemService(Context.LOCATION_SERVICE))
                    .removeUpdates(providerListener);
        }
        LocationServices.getLocationServices(TripTogetherApplication.getInstance()).toggleGPS(false);
    }

    /**
     * The request URLs are kept in fields so that the async callbacks use the same string as the
     * cache key.
     */
    String hot_des_url = "", hot_hotel_url = "", hot_cate_url = "";

    /**
     * The TreeMap keeps the parameter keys sorted (account, category, cityCode, rankingIssue), and
     * the signature is computed over the same paramStr that is sent in the URL.
     */
    public void loadHotHotel() {
        TreeMap<String, Object> treemap = new TreeMap<String, Object>();
        treemap.put("account", account);
        treemap.put("category", "hotel");
        // Precondition: locationCity is non-null; readLocation and the picker results ensure this
        // before calling.
        treemap.put("cityCode", locationCity.getCityCode());
        treemap.put("rankingIssue", "");
        String paramStr = Methodstatic.generateParamStr(treemap);
        String url = "http://api.example:8080/yms/merchantapi.i?m=getMerchantRanking&"
                + paramStr + "&signature="
                + Methodstatic.getHmacSHA1(paramStr, "YOUR_HMAC_KEY_1");
        hot_hotel_url = url;
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                Log.e("responseInfo2=====", responseInfo.result);
                // Both cache entries are read first, so the write below happens only when an entry
                // is missing or updateCache(url_time) reports it as due.
                String hotHotelStr = cacheUtil.getCache(TripTogetherApplication.getInstance(), "merchant", hot_hotel_url, 5);
                String url_time = cacheUtil.getCache(TripTogetherApplication.getInstance(), "url_time", hot_hotel_url, 5);

                JSONObject jsonobject;
                try {
                    jsonobject = new JSONObject(result);
                    String msgCode = jsonobject.getString("MsgCode");
                    // Only MsgCode "000000" is handled as data; any other code shows the server's
                    // MsgText as a toast.
                    if (msgCode.equals("000000")) {
                        if (TextUtils.isEmpty(hotHotelStr) || TextUtils.isEmpty(url_time) || cacheUtil.updateCache(url_time)) {
                            cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(), "merchant", hot_hotel_url, result, 5);
                            cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(), "url_time", hot_hotel_url, result, 5);
                        }
                        // Order matters: parse into tempList, copy into hotelList, notify, set
                        // visibility, then clear tempList so that the food loader starts from an
                        // empty buffer.
                        parseInfo(result, "rank");
                        hotelList.clear();
                        hotelList.addAll(tempList);
                        hotelAdapter.notifyDataSetChanged();
                        if (hotelList.size() > 0) {
                            hottuijian.setVisibility(View.VISIBLE);
                        } else {
                            hottuijian.setVisibility(View.GONE);
                        }
                        tempList.clear();
                    } else {
                        Toast.makeText(getActivity(), jsonobject.getString("MsgText"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });

    }

    /**
     * Works like loadHotHotel but with category "cate" and no cache; the result fills cateList and
     * toggles jingpintuijian.
     */
    public void loadHotCate() {
        TreeMap<String, Object> treemap = new TreeMap<String, Object>();
        treemap.put("account", account);
        treemap.put("category", "cate");
        treemap.put("cityCode", locationCity.getCityCode());
        treemap.put("rankingIssue", "");
        String paramStr = Methodstatic.generateParamStr(treemap);
        String url = "http://api.example:8080/yms/merchantapi.i?m=getMerchantRanking&"
                + paramStr + "&signature="
                + Methodstatic.getHmacSHA1(paramStr, "YOUR_HMAC_KEY_1");
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                Log.e("responseInfo2=====", responseInfo.result);
                JSONObject jsonobject;
                try {
                    jsonobject = new JSONObject(result);
                    String msgCode = jsonobject.getString("MsgCode");
                    if (msgCode.equals("000000")) {
                        parseInfo(result, "rank");
                        cateList.clear();
                        cateList.addAll(tempList);
                        cateAdapter.notifyDataSetChanged();
                        if (cateList.size() > 0) {
                            jingpintuijian.setVisibility(View.VISIBLE);
                        } else {
                            jingpintuijian.setVisibility(View.GONE);
                        }
                        tempList.clear();
                    } else {
                        Toast.makeText(getActivity(), jsonobject.getString("MsgText"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });

    }

    /**
     * Fetches the hot-city list signed over appVersion and clientType, and saves the URL in
     * preferences under "hotDesUrl". A non-empty response refreshes the grid and the cache. An
     * empty or null response, a parse error or a network failure falls back to the cached
     * response. A toast appears only when there is neither data nor cache.
     */
    public void loadHotDestination() {
        TreeMap<String, Object> treemap = new TreeMap<String, Object>();
        treemap.put("appVersion", SharedPreferencesUtils.getHadVersion(getActivity()));
        treemap.put("clientType", "android");
        String paramStr = Methodstatic.generateParamStr(treemap);
        String url = "http://api.example:8080/yms/cityapi.i?m=queryHotCity&" + paramStr +
                "&signature=" + Methodstatic.getHmacSHA1(paramStr, "YOUR_HMAC_KEY_2");
        hot_des_url = url;
        SharedPreferencesUtils.setValues(TripTogetherApplication.getInstance(), "hotDesUrl", hot_des_url);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                Log.e("responseInfo1=====", responseInfo.result);
                String hotdesResult = cacheUtil.getCache(TripTogetherApplication.getInstance(), "hotdes", hot_des_url, 5);
                String url_time = cacheUtil.getCache(TripTogetherApplication.getInstance(), "url_time", hot_des_url, 5);
                try {
                    JSONObject jb = new JSONObject(responseInfo.result);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    if (jb.has("MsgData") && !jb.getString("MsgData").equals("null")) {
                        JSONArray json = jb.getJSONArray("MsgData");
                        Gson gson = new Gson();
                        if (json.length() > 0) {
                            // Write rule: with no cache, the response and today's date are
                            // inserted; with a cache that updateCache marks as due, both entries
                            // are first removed and then inserted again; otherwise the cache is
                            // left as it is.
                            if (TextUtils.isEmpty(hotdesResult) || TextUtils.isEmpty(url_time) || cacheUtil.updateCache(url_time)) {
                                if (cacheUtil.updateCache(url_time) && !TextUtils.isEmpty(hotdesResult)) {
                                    cacheUtil.removeCache(TripTogetherApplication.getInstance(), "hotdes", hot_des_url, 5);
                                    cacheUtil.removeCache(TripTogetherApplication.getInstance(), "url_time", hot_des_url, 5);
                                }
                                cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(), "hotdes", hot_des_url, result, 5);
                                // url_time stores the date as yyyy-MM-dd, and updateCache judges
                                // staleness from that value.
                                cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(), "url_time", hot_des_url, format.format(new Date()), 5);
                            }
                            list_city.clear();
                            for (int i = 0; i < json.length(); i++) {
                                HotCity hotCity = gson.fromJson(json.getString(i),
                                        HotCity.class);
                                list_city.add(hotCity);
                            }
                            // A new adapter is built over list_city on every response, with 0
                            // passed as its third argument.
                            hotGvAdapter = new HotDesGvAdapter(getActivity(), list_city, 0);
                            hot_gridview.setAdapter(hotGvAdapter);

                            hotGvAdapter.notifyDataSetChanged();

                        } else {
                            if (!TextUtils.isEmpty(hotdesResult)) {//缓存数据不为空
                                getHotDesCache(hotdesResult);
                            }
                        }
                    } else {//接口访问 没有数据
                        if(!TextUtils.isEmpty(hotdesResult)) {//缓存数据不为空
                            getHotDesCache(hotdesResult);
                        }else{//没有缓存数据
                            Toast.makeText(TripTogetherApplication.getInstance(), "暂无数据", Toast.LENGTH_SHORT).show();//没有缓存数据的时候 才显示提示内容
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON falls back to the cache the same way as an empty response
                    // does.
                    if(!TextUtils.isEmpty(hotdesResult)) {
                        getHotDesCache(hotdesResult);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // The cache is read again here because onSuccess's local copy is out of scope in
                // this callback.
                String hotdesResult = cacheUtil.getCache(TripTogetherApplication.getInstance(), "hotdes", hot_des_url, 5);
                if(!TextUtils.isEmpty(hotdesResult) ){
                    getHotDesCache(hotdesResult);
                }
            }
        });
    }

    /**
     * Rebuilds list_city and a new grid adapter from a full cached response. list_city is cleared
     * before the loop, so an exception partway leaves it holding only the cities read so far,
     * while the old adapter stays attached.
     */
    public void getHotDesCache(String hotdesResult) {
        try {
            JSONArray hotDesJson = new JSONObject(hotdesResult).getJSONArray("MsgData");
            Gson gson = new Gson();
            list_city.clear();
            for (int i = 0; i < hotDesJson.length(); i++) {
                HotCity hotCity = gson.fromJson(hotDesJson.getString(i), HotCity.class);
                list_city.add(hotCity);
            }
            hotGvAdapter = new HotDesGvAdapter(getActivity(), list_city, 0);
            hot_gridview.setAdapter(hotGvAdapter);
            hotGvAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * state is the status text shown in wifiname_tv, and btn_state is the label that initWifiState
     * puts on wifi_btn.
     */
    String state;
    String wifiname;
    String btn_state;

    /**
     * Maps tag to the button label, and tags 1 and 3 share one label; an unknown tag keeps the
     * previous label, but the status text is always reset from state.
     */
    private void initWifiState() {
        switch (tag) {
            case 1://可用
                btn_state = "更多可用wifi";
                break;
            case 2://不可用
                btn_state = "上线";
                break;
            case 3:
                btn_state = "更多可用wifi";   //连接别的wifi显示更多可用wifi
                break;
            case 4:
                btn_state = "查看可用wifi";
                break;
            case 5://没有wifi
                btn_state = "连接可用wifi";
                break;
            default:
                break;
        }
        wifiname_tv.setText(state);
        wifi_btn.setText(btn_state);
    }

    /**
     * Needs init to have run first, because mWLanController is assigned there.
     */
    private void probeNetwork() {
        mWLanController.StartProbeNetwork(null, null);
    }

    /**
     * The Handler is created with this fragment as its Callback on the thread running
     * onCreateView, so WLan events and location messages all run through handleMessage there.
     */
    private void init() {
        mHandler = new Handler(this);
        mWLanController = TripTogetherApplication.getInstance().getWLanController();
        mWLanController.setHandler(mHandler);
        mWLanController.setProfileId("YOUR_WISPR_PROFILE_ID");
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case LOCATION_SUCCESS:
                if (!isGoogle) {
                    // Fixes from the Baidu or platform paths go through bd_decrypt before the city
                    // is resolved; Play services fixes skip it once isGoogle is set.
                    locationPoint = CoordinateTransform.bd_decrypt(latitude, longitude);
                    latitude = locationPoint.latitude;
                    longitude = locationPoint.longitude;
                }
                Log.i(TAG, "locationPoint.latitude---->" + latitude + "locationPoint.longitude---->" + longitude);
                readLocation();
                break;
            case WLanLoginCacheController.EVENT_TYPE_PROBE_NETWORK:
                setWifiState();
                break;
            case WLanLoginCacheController.EVENT_TYPE_PROBE_ERROR:
                setWifiState();
                break;
        }
        return true;
    }

    /**
     * Returns false when the system has no Wi‑Fi NetworkInfo, and otherwise returns its connected
     * flag; mobileNetIsConn below does the same for the mobile network.
     */
    public static boolean wifiIsConn(Context context) {
        boolean isConn = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi != null) {
            isConn = mWifi.isConnected();
        }
        return isConn;
    }

    public static boolean mobileNetIsConn(Context context) {
        boolean isConn = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null) {
            isConn = mobile.isConnected();
        }
        return isConn;
    }

    /**
     * 重新设置wifi连接状态
     */

    private void setWifiState() {
        String ssid = mWLanController.getCurrentSSID();
        if (wifiIsConn(TripTogetherApplication.getInstance()) && ssid != null) {
            if (mWLanController.isWISPrSSID(ssid)) {
                if (mWLanController.isNetworkAvailable()) {
                    state = "已连接到合作热点" + ssid + "已上线";
                    tag = 1;
                } else {
                    state = "已连接到合作热点" + ssid + "请上线";
                    tag = 2;
                }
            } else {
                state = "已连接" + ssid;
                tag = 3;
            }
            wifiname = ssid;
        } else if (mobileNetIsConn(TripTogetherApplication.getInstance())) {
            state = "正在使用3G网络";
            tag = 4;
            wifiname = "3G";
        } else {
            state = "未联网";
            tag = 5;
            wifiname = "未联网";
        }
        initWifiState();
    }

    /**
     * The client is created once and kept across restarts; the fragment is passed both as the
     * connection callback and as the failure listener.
     */
    private void setUpLocationClientIfNeeded() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(TripTogetherApplication.getInstance(), this,    // ConnectionCallbacks
                    this); // OnConnectionFailedListener
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (mLocationClient == null) {
            setUpLocationClientIfNeeded();
        }
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationClient.requestLocationUpdates(REQUEST, this);  // LocationListener
            Location location = mLocationClient.getLastLocation();
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                Log.i(TAG, "latitude---->" + latitude + "longitude---->" + longitude);
                Message msg = new Message();
                msg.what = LOCATION_SUCCESS;
                mHandler.sendMessage(msg);
                // Set just after the message is queued, and the handler reads it when the message
                // is dispatched.
                isGoogle = true;
            } else {
                myLocationCallBack = new MyLocationCallBack();
                locationController = new BaiduLocationController(TripTogetherApplication.getInstance(), myLocationCallBack);
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            Toast.makeText(getActivity(), "请给应用授予定位权限", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    3);
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LocationManager locationManager = (LocationManager) TripTogetherApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // This listener only overwrites latitude/longitude and posts no message, so a later fix
        // updates the coordinates without resolving the city again.
        android.location.LocationListener locationListener = new android.location.LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.e(TAG, provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.e(TAG, provider);
            }

            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    Log.e("Map", "Location changed : Lat: "
                            + location.getLatitude() + " Lng: "
                            + location.getLongitude());
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
            }
        };
        providerListener = locationListener;

        if (gpsEnabled || networkEnabled) {
           Location location = null;
            //判断网络是否可用
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                //权限判断
                if (ActivityCompat.checkSelfPermission(this.getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this.getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        1000, 0, locationListener);
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            // Only a last known location here starts readLocation; if there is none, the user sees
            // a toast, and the city stays unset until another path supplies it.
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                Message msg = new Message();
                msg.what = LOCATION_SUCCESS;
                mHandler.sendMessage(msg);
                Log.e("lat---lng", latitude + "[[[[]]]" + longitude);
            } else {
                Toast.makeText(this.getActivity(), "未获取经纬度", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Receives Baidu results. A success stores the coordinates, posts LOCATION_SUCCESS and saves
     * the data through LocationCommon; a failure adds a Mapbox listener, restarts the controller
     * and resolves the city from whatever coordinates are held.
     */
    class MyLocationCallBack extends LocationCallBack {
        @Override
        public void locationSuccess(BDLocation bdLocation) {
            latitude = bdLocation.getLatitude();
            longitude = bdLocation.getLongitude();
            mHandler.sendEmptyMessage(LOCATION_SUCCESS);
            LocationCommon.saveLocationData(TripTogetherApplication.getInstance(), bdLocation);
        }

        @Override
        public void locationFail(BDLocation bdLocation) {
            // The toast appears only for these two location types; every failure still falls
            // through to the Mapbox fallback below.
            if (bdLocation.getLocType() == 67 || bdLocation.getLocType() ==
                    68) {
                Toast.makeText(TripTogetherApplication.getInstance(), getString(R.string.location_fail),
                        Toast.LENGTH_SHORT).show();
            }
            LocationServices locationServices = LocationServices.getLocationServices(TripTogetherApplication.getInstance());
            com.mapbox.mapboxsdk.location.LocationListener locationListener = new com.mapbox.mapboxsdk.location.LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }
                }
            };
            // GPS is switched on here and switched off again in onStop.
            locationServices.toggleGPS(true);
            // one listener for the fragment: the service keeps every listener added
            if (mapboxListener == null) {
                mapboxListener = locationListener;
                locationServices.addLocationListener(mapboxListener);
            }
            locationController.start(2);
            // Called directly, not through the handler, so these coordinates skip bd_decrypt; if
            // no fix has arrived yet, the starting field values are used.
            readLocation();
        }
    }

}
