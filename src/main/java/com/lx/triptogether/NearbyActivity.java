/*
 * Shows the user's surroundings in one city as four grids of subcategories, for the categories
 * "hotel", "view", "cate" and "shop", each filled by its own signed request. onCreate reads the
 * stored user and the city extra, binds each grid to its own list and adapter, and calls initData,
 * which issues one loadData per category. Each successful response is parsed into tempList,
 * appended to the matching list, and makes that section visible; an empty or rejected response
 * hides the section instead. Tapping a grid item opens NearListActivity for that subcategory, and
 * the map icon opens MapBoxActivity for the city. The class also serves as the location client's
 * callback and listener target and holds map marker and camera helpers.
 */
package com.lx.triptogether;

import adapter.NearbyGridAdapter;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.CityModel;
import bean.NearbyBean;
import bean.UserBean;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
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
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

/**
 * 附近
 */
public class NearbyActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
		GoogleMap.OnCameraChangeListener, LocationListener, GoogleMap.OnMapClickListener {

	TextView title_tv;
	Button titleback_btn;
	TextView back_tv;
	ImageView search_iv;
	ImageView map_image;
	LinearLayout nearby_linearlayout;
	LinearLayout nearby_cate_layout;
	LinearLayout nearby_view_layout;
	LinearLayout nearby_hotel_layout;
	LinearLayout nearby_shop_layout;
	GridView gridView_shopping;
	GridView gridView_food;
	GridView gridView_hotel;
	GridView gridView_view;
	NearbyGridAdapter adapter_food;
	NearbyGridAdapter adapter_view;
	NearbyGridAdapter adapter_hotel;
	NearbyGridAdapter adapter_shopping;
	CityModel city;
	UserBean user;
	TextView city_tv;
	/**
	 * Shared by every instance and handed to requestLocationUpdates in onConnected.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(5000) // 5
																								// seconds
			.setFastestInterval(16) // 16ms = 60fps
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	private LocationClient mLocationClient;
	GoogleMap mMap;

	SupportMapFragment mapFragment; 



	/**
	 * Set to true whenever animateTo moves the camera.
	 */
	private boolean isAutoAnimate = false; 

	/**
	 * One list per grid, each backing the adapter built over it; tempList holds the items of a
	 * single response before they are copied into one of these.
	 */
	List<NearbyBean> lists_food = new ArrayList<NearbyBean>();
	List<NearbyBean> lists_view = new ArrayList<NearbyBean>();
	List<NearbyBean> lists_hotel = new ArrayList<NearbyBean>();
	List<NearbyBean> lists_shopping = new ArrayList<NearbyBean>();
	List<NearbyBean> tempList = new ArrayList<NearbyBean>();
	String TAG = "NearbyActivity";

	/**
	 * Filled by intentData from the stored user; it stays "" when there is none and is then sent
	 * and signed as "account=".
	 */
	String account = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_layout);
		// 先取用户，intentData 依赖它读取账号
		user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
		intentData();
		city_tv = (TextView) findViewById(R.id.textView1);
		if (city != null) {
			city_tv.setText(city.getCityName());
		}
		title_tv = (TextView) findViewById(R.id.title_tv);
		titleback_btn = (Button) findViewById(R.id.titleback_btn);
		back_tv = (TextView) findViewById(R.id.back_tv);
		search_iv = (ImageView) findViewById(R.id.search_iv);
		map_image = (ImageView) findViewById(R.id.map_image);
		nearby_linearlayout = (LinearLayout) findViewById(R.id.nearby_linearlayout);
		nearby_cate_layout = (LinearLayout) findViewById(R.id.nearby_cate_layout);
		nearby_view_layout = (LinearLayout) findViewById(R.id.nearby_view_layout);
		nearby_hotel_layout = (LinearLayout) findViewById(R.id.nearby_hotel_layout);
		nearby_shop_layout = (LinearLayout) findViewById(R.id.nearby_shop_layout);
		gridView_shopping = (GridView) findViewById(R.id.nearby_grid_shopping);
		gridView_food = (GridView) findViewById(R.id.nearby_grid_restaurant);
		gridView_hotel = (GridView) findViewById(R.id.nearby_grid_hotel);
		gridView_view = (GridView) findViewById(R.id.nearby_grid_scene);
		title_tv.setText("我的附近");
		search_iv.setVisibility(View.GONE);
		// Each adapter wraps its own list, so addAll followed by notifyDataSetChanged refreshes
		// only that grid.
		adapter_food = new NearbyGridAdapter(this, lists_food);
		adapter_view = new NearbyGridAdapter(this, lists_view);
		adapter_hotel = new NearbyGridAdapter(this, lists_hotel);
		adapter_shopping = new NearbyGridAdapter(this, lists_shopping);
		// onItemClick matches by view id, not by field name.
		gridView_shopping.setAdapter(adapter_shopping);
		gridView_food.setAdapter(adapter_food);
		gridView_hotel.setAdapter(adapter_hotel);
		gridView_view.setAdapter(adapter_view);
		titleback_btn.setOnClickListener(this);
		back_tv.setOnClickListener(this);
		map_image.setOnClickListener(this);
		gridView_shopping.setOnItemClickListener(this);
		gridView_food.setOnItemClickListener(this);
		gridView_hotel.setOnItemClickListener(this);
		gridView_view.setOnItemClickListener(this);
		// Without a city extra the whole content area is hidden and no request is made.
		if (city == null) {
			nearby_linearlayout.setVisibility(View.GONE);
		} else {
			initData();
		}

		initMap();
	}

	
	public boolean initMap() {
		return false;
	}

	
	public void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {

		}
	}


	
	/**
	 * Creates the client once, with this activity as both the connection and failure callback;
	 * later calls reuse it.
	 */
	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(this, this, // ConnectionCallbacks
					this); // OnConnectionFailedListener
		}
	}

	
	/**
	 * Places a marker at point using the drawable resource id icon, with the point's text as title
	 * and inside the snippet; mMap must already be set.
	 */
	private Marker addMarker(LatLng point, int icon) {

		Marker marker = mMap.addMarker(new MarkerOptions().position(point).title("" + point)
				.snippet("snippet" + point).icon(BitmapDescriptorFactory.fromResource(icon)));
		Log.e("addMarker", marker.toString());
		return marker;
	}

	
	/**
	 * Centres the camera on point at zoom 15.2, facing north and tilted 25 degrees, and flags the
	 * move as automatic.
	 */
	private void animateTo(LatLng point) {
		isAutoAnimate = true;
		CameraPosition cameraPosition = new CameraPosition.Builder().target(point) // Sets the center
																					// of the map
				.zoom(15.2f) // Sets the zoom
				.bearing(0) // Sets the orientation of the camera
				.tilt(25) // Sets the tilt of the camera
				.build(); // Creates a CameraPosition from the builder
		changeCamera(cameraPosition);
	}

	
	/**
	 * Wraps the position in a CameraUpdate and animates mMap to it; the finish and cancel handlers
	 * do nothing.
	 */
	private void changeCamera(CameraPosition cp) {
		CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cp);
		// The camera animates over 50 ms.
		mMap.animateCamera(cameraUpdate, 50, new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (initMap()) {
			
		}


	}

	@Override
	protected void onPause() {
		super.onPause();
		// mLocationClient is null until setUpLocationClientIfNeeded runs, so the check keeps the
		// pause path working before then.
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Updates are requested at REQUEST's rates with this activity as listener, then the last
		// known fix is read once and only logged.
		mLocationClient.requestLocationUpdates(REQUEST, this);

		if (mLocationClient != null) {
			if (mLocationClient.isConnected()) {
				Location location = mLocationClient.getLastLocation();
				double lat = location.getLatitude();
				double lng = location.getLongitude();
				Log.i(TAG, "lat---->" + lat + "lng---->" + lng);
			}

		}
	}

	
	@Override
	public void onLocationChanged(Location location) {
	}

	
	@Override
	public void onDisconnected() {
	}

	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
	}

	/**
	 * 接受城市数据
	 */
	public void intentData() {
		// Reads from user, which onCreate sets before calling this.
		if (user != null) {
			account = user.getAccount();
		}

		city = (CityModel) getIntent().getSerializableExtra("city");
	}

	/**
	 * Page parameters are fixed inside loadData; each of the four callbacks only changes the
	 * section named by its own category.
	 */
	private void initData() {
		loadData(account, city.getCityCode(), "hotel", 1);
		loadData(account, city.getCityCode(), "view", 1);
		loadData(account, city.getCityCode(), "cate", 1);
		loadData(account, city.getCityCode(), "shop", 1);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.titleback_btn:
			finish();
			break;
		case R.id.back_tv:
			finish();
			break;
		case R.id.map_image: {
			Intent intent = new Intent(this, MapBoxActivity.class);
			intent.putExtra("city", city);
			startActivity(intent);
		}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with request code 1 replaces city and reloads, and the new items are appended
		// to the lists already in the grids. A null result shows a prompt to pick a city whatever
		// the request code.
		if (data != null) {
			if (requestCode == 1) {
				city = (CityModel) data.getSerializableExtra("city");
				initData();
			}
		} else {
			Toast.makeText(TripTogetherApplication.getInstance(), "请选择城市", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Loads one category section with startIndex 0, num 0 and an empty secondCategory. The
	 * signature covers the hand-built paramStr, not sb, so paramStr must keep the same keys, values
	 * and alphabetical order as the map. initData always passes step 1, which matches the fixed "1"
	 * put in the map.
	 */
	public void loadData(final String account, final String cityCode, final String category, final int step) {
		// For account "", category "hotel" and cityCode "c1" this gives
		// "account=&category=hotel&cityCode=c1&num=0&secondCategory=&startIndex=0&step=1", the
		// same text as sb without its trailing '&'.
		String paramStr = "account=" + account + "&category=" + category + "&cityCode=" + cityCode
				+ "&num=0&secondCategory=&startIndex=0&step=" + step;
		Map<String, String> map = new TreeMap<String, String>(new Comparator<String>() {
			public int compare(String obj1, String obj2) {
				return obj1.compareTo(obj2);
			}
		});
		map.put("account", account);
		map.put("category", category);
		map.put("cityCode", cityCode);
		map.put("num", "0");
		map.put("secondCategory", "");
		map.put("startIndex", "0");
		map.put("step", "1");

		StringBuilder sb = new StringBuilder();
		Set<String> keySet = map.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			sb.append(key).append("=").append(map.get(key)).append("&");
		}
		Log.i(TAG, "sb=====" + sb.toString());
		// sb goes into the URL with its trailing '&', so "signature=" follows directly as the last
		// parameter.
		String url = "http://merchant.example:8080/yms/merchantapi.i?m=getMerchantNear&" + sb.toString()
				+ "signature=" + Methodstatic.getHmacSHA1(paramStr, "YOUR_HMAC_KEY");
		Log.i(TAG, "url=====" + url);



		HttpUtils httpUtils = new HttpUtils();

		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(TAG, "responseInfo=====" + responseInfo.result);
				try {
					JSONObject json = new JSONObject(responseInfo.result);


					if (json.getString("MsgCode").equals("000000")) {
						// A success code with null MsgData means nothing to show, and that
						// category's section is hidden.
						if(!json.isNull("MsgData")){
							Gson gson = new Gson();
							// Cleared before filling so that only this response's items are
							// copied.
							tempList.clear();
							JSONArray array = json.getJSONArray("MsgData");
							for (int i = 0; i < array.length(); i++) {
								NearbyBean nearbyBean = gson.fromJson(array.getString(i), NearbyBean.class);
								if (nearbyBean != null) {
									tempList.add(nearbyBean);
								}
							}
							// category picks the one section, list and adapter that receive the
							// batch; each of initData's four values matches exactly one branch.
							if (category.equals("hotel")) {
								nearby_hotel_layout.setVisibility(View.VISIBLE);
								lists_hotel.addAll(tempList);
								adapter_hotel.notifyDataSetChanged();
							}
							if (category.equals("cate")) {
								nearby_cate_layout.setVisibility(View.VISIBLE);
								lists_food.addAll(tempList);
								adapter_food.notifyDataSetChanged();
							}
							if (category.equals("shop")) {
								nearby_shop_layout.setVisibility(View.VISIBLE);
								lists_shopping.addAll(tempList);
								adapter_shopping.notifyDataSetChanged();
							}
							if (category.equals("view")) {
								nearby_view_layout.setVisibility(View.VISIBLE);
								lists_view.addAll(tempList);
								adapter_view.notifyDataSetChanged();
							}
							tempList.clear();
						}else{
							if (category.equals("view")) {
								nearby_view_layout.setVisibility(View.GONE);
							}
							if (category.equals("hotel")) {
								nearby_hotel_layout.setVisibility(View.GONE);
							}
							if (category.equals("cate")) {
								nearby_cate_layout.setVisibility(View.GONE);
							}
							if (category.equals("shop")) {
								nearby_shop_layout.setVisibility(View.GONE);
							}							
						}
						


					} else {
						// A rejected request shows the server's MsgText and hides that category's
						// section.
						Toast.makeText(TripTogetherApplication.getInstance(), json.getString("MsgText"),
								Toast.LENGTH_SHORT).show();
						if (category.equals("view")) {
							nearby_view_layout.setVisibility(View.GONE);
						}
						if (category.equals("hotel")) {
							nearby_hotel_layout.setVisibility(View.GONE);
						}
						if (category.equals("cate")) {
							nearby_cate_layout.setVisibility(View.GONE);
						}
						if (category.equals("shop")) {
							nearby_shop_layout.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The parent grid's view id picks the category, and position indexes that grid's list
		// directly, with no offset.
		int viewId = parent.getId();
		Intent intent = new Intent(this, NearListActivity.class);
		// NearListActivity reads city, category, secondCategory and title; each grid case sets all
		// four, and the shopping case then falls into default, which adds nothing.
		intent.putExtra("city", city);
		switch (viewId) {
		case R.id.nearby_grid_restaurant: {
			intent.putExtra("category", "cate");
			intent.putExtra("secondCategory", lists_food.get(position).getCategoryCode());
			intent.putExtra("title", lists_food.get(position).getCategoryName());
		}
			break;
		case R.id.nearby_grid_scene: {
			intent.putExtra("category", "view");
			intent.putExtra("secondCategory", lists_view.get(position).getCategoryCode());
			intent.putExtra("title", lists_view.get(position).getCategoryName());
		}
			break;
		case R.id.nearby_grid_hotel: {
			intent.putExtra("category", "hotel");
			intent.putExtra("secondCategory", lists_hotel.get(position).getCategoryCode());
			intent.putExtra("title", lists_hotel.get(position).getCategoryName());
		}
			break;
		case R.id.nearby_grid_shopping: {
			intent.putExtra("category", "shop");
			intent.putExtra("title", lists_shopping.get(position).getCategoryName());
			intent.putExtra("secondCategory", lists_shopping.get(position).getCategoryCode());
		}

		default:
			break;
		}
		startActivity(intent);
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// The tapped coordinates are passed as double extras "lat" and "lng", and only once mMap
		// has been set.
		if (mMap != null) {
			Intent intent = new Intent(this, GoogleMapActivity.class);
			intent.putExtra("lat", latLng.latitude);
			intent.putExtra("lng", latLng.longitude);
			startActivity(intent);
		}
	}

}
