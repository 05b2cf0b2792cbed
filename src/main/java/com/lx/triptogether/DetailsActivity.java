/*
 * Shows one merchant's detail page: a hotel, food place, shop or sight, picked by the "id", "type"
 * and "category" extras. Each onResume calls getData, which sends a signed request, keeps the raw
 * JSON in a disk cache keyed by the request URL, and hands it to parseInfo to fill the text, photo
 * strip, service grid, review list and rating bars; when the request fails, the cached copy is
 * shown instead. The user can favorite the merchant through favotiteMerchant, which is mirrored in
 * a local DB, or open the map, call, write a review, or upload a photo. A photo upload goes
 * SelectPopWin, then camera or album, then onActivityResult, uploadMerchantImg, handler and
 * loadImg. The hotel, imglists and listUrls fields are shared by parseInfo, the upload callback
 * and the click handlers, so they must stay in step.
 */
package com.lx.triptogether;

import adapter.MerchantServiceAdapter;
import adapter.PinglunAdapter;
import adapter.SamehotelAdapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.Hotel;
import bean.MerchantEvaluate;
import bean.MerchantImg;
import bean.UserBean;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import dbUtils.DBUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CacheUtil;
import utils.Methodstatic;
import utils.SharedPreferencesUtils;

import view.MyGridview;
import view.MyListview;

import renmerix.DialogUtils;

public class DetailsActivity extends AppCompatActivity implements OnClickListener, OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Photo source chooser; a new one is built on each photo_tv click, and the album permission
	 * result later dismisses it, so that path expects photo_tv to have been clicked first.
	 */
	SelectPopWin popWin;
	/**
	 * Request codes shared by permission requests and activity results: WRITE_NOTE_PHOTO serves
	 * both the camera permission and the capture result, while the album and call permissions use
	 * the literal codes 4 and 5.
	 */
	private static final int WRITE_NOTE_PHOTO = 1;
	private static final int WRITR_NOTE_VIDEO = 2;
	private static final int WRITE_NOTE_ALBUM = 3;
	MyListview samehotel_lv, pinglun_lv;
	Button back_btn, title_right_btn;
	TextView title_tv, map_tv, write_tv, photo_tv, phone_tv;
	CheckBox collect_checkbox;
	Button ques_btn;
	ImageLoader loader;
	DisplayImageOptions options;
	RatingBar ratingbar;
	PinglunAdapter pinglunAdapter;
	TextView description, hotelname_tv, locating_tv, price_tv, pinglunnum_tv, hotelservice, level_tv;
	MyGridview gridview;
	LinearLayout pic_linearlayout, service_layout, level_linearlayout;
	RelativeLayout email_relativelayout, description_layout, hotelservice_relativelayout, location_relativelayout,
			telephone_relativelayout, dianping_relativelayout;
	TextView very_tv, good_tv, bad_tv;
	View yiban, very, good, bad, dpdy_line;
	TextView wushj_tv;
	Button food_btn, shopping_btn, sign_btn;
	Button hotel_btn;
	Button readmore;
	/**
	 * Merchant id from the "id" extra, 40 when absent; it is sent as merchantId by the fetch,
	 * favorite, upload and review paths.
	 */
	int id;
	String category;
	RelativeLayout back_layout;
	/**
	 * Chooses which of the four category buttons initUi hides: 0 hotel, 1 food, 2 shopping, 3
	 * sight.
	 */
	int type;
	/**
	 * Current login, or null when nobody is logged in; it is re-read in onResume so a return from
	 * LoginActivity takes effect.
	 */
	UserBean user;
	TextView sms_tv;
	TextView back_tv;
	DBUtil dbUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		dbUtil = new DBUtil(TripTogetherApplication.getInstance());
		loader = Methodstatic.getImageLoader();
		options = Methodstatic.getOptions(0);
		id = getIntent().getIntExtra("id", 40);
		type = getIntent().getIntExtra("type", 0);
		category = getIntent().getStringExtra("category");
		user = SharedPreferencesUtils.getUser(TripTogetherApplication
				.getInstance());
		// Without a user, account keeps its field default of the empty string, and requests carry
		// that empty account.
		if (user != null) {
			account = user.getAccount();
		}
		// The views are bound here, before onResume's getData, because parseInfo writes to them
		// from the response callback.
		initUi();
	}

	/**
	 * Appends one 100dp square photo to the strip. A tag of 0 selects the first image host and any
	 * other value the second, the same rule parseInfo applies to UserType "0". The value t becomes
	 * the view's tag and the viewer's start index.
	 */
	public void loadImg(String path, int tag, int t) {
		android.widget.RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
				Methodstatic.dip2px(this, 100), Methodstatic.dip2px(this, 100));
		lp.setMargins(0, 0, 10, 0);
		ImageView imageView = new ImageView(this);
		imageView.setTag(t);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		imageView.setLayoutParams(lp);
		if (tag == 0) {
			// The URL goes into listUrls before the view is added, so the list entry and the tag t
			// describe the same photo.
			listUrls.add("http://image.tripserver.example/yiqiyou/" + path);
			loader.displayImage("http://image.tripserver.example/yiqiyou/"
					+ path, imageView, options);
		} else {
			listUrls.add("http://tour.tripserver.example/yms/" + path);
			loader.displayImage("http://tour.tripserver.example/yms/" + path,
					imageView, options);
		}
		pic_linearlayout.addView(imageView);
		// Opens the viewer with the whole listUrls list and this view's tag as the index; the tag
		// must be a boxed Integer for the cast.
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DetailsActivity.this,
						DetailsPicItemActivity.class);
				intent.putExtra("urls", (Serializable) listUrls);
				intent.putExtra("index", ((Integer) v.getTag()).intValue());
				startActivity(intent);

			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Re-reads the login and re-fetches on every resume, so a new login, a written review or a
	 * favorite change shows up after the user returns to this screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		user = SharedPreferencesUtils.getUser(TripTogetherApplication
				.getInstance());
		if (user != null) {
			account = user.getAccount();
		}
		getData(category, id);
	}

	private void initUi() {
		hotelname_tv = (TextView) findViewById(R.id.hotelname_tv);
		ratingbar = (RatingBar) findViewById(R.id.item_ratingbar1);
		pinglunnum_tv = (TextView) findViewById(R.id.pinglunnum_tv);
		price_tv = (TextView) findViewById(R.id.price_tv);
		locating_tv = (TextView) findViewById(R.id.location_tv);
		description = (TextView) findViewById(R.id.description);
		hotelservice = (TextView) findViewById(R.id.service_tv);
		level_tv = (TextView) findViewById(R.id.level_tv);
		title_tv = (TextView) findViewById(R.id.title_tv);
		map_tv = (TextView) findViewById(R.id.map_tv);
		location_relativelayout = (RelativeLayout) findViewById(R.id.location_relativelayout);
		telephone_relativelayout = (RelativeLayout) findViewById(R.id.telephone_relativelayout);
		email_relativelayout = (RelativeLayout) findViewById(R.id.email_relativelayout);
		description_layout = (RelativeLayout) findViewById(R.id.description_layout);
		hotelservice_relativelayout = (RelativeLayout) findViewById(R.id.hotelservice_relativelayout);
		dianping_relativelayout = (RelativeLayout) findViewById(R.id.dianping_relativelayout);
		wushj_tv = (TextView) findViewById(R.id.wushj_tv);
		dpdy_line = findViewById(R.id.dpdy_line);
		gridview = (MyGridview) findViewById(R.id.gridview);
		map_tv.setClickable(true);
		map_tv.setOnClickListener(this);
		collect_checkbox = (CheckBox) findViewById(R.id.collect_tv);
		collect_checkbox.setOnCheckedChangeListener(this);
		photo_tv = (TextView) findViewById(R.id.photo_tv);
		photo_tv.setClickable(true);
		photo_tv.setOnClickListener(this);
		write_tv = (TextView) findViewById(R.id.write_tv);
		write_tv.setClickable(true);
		write_tv.setOnClickListener(this);
		title_right_btn = (Button) findViewById(R.id.search_iv);
		// Gives the share button a fixed 68 by 68 size in pixels, not dp.
		LayoutParams para = title_right_btn.getLayoutParams();
		para.width = 68;
		para.height = 68;
		title_right_btn.setLayoutParams(para);
		pic_linearlayout = (LinearLayout) findViewById(R.id.pic_linearlayout);
		service_layout = (LinearLayout) findViewById(R.id.service_layout);
		pinglun_lv = (MyListview) findViewById(R.id.pinglun_lv);
		// The adapter keeps evaluateList itself, so parseInfo refills that same list in place and
		// calls notifyDataSetChanged; reassigning the field would detach the adapter.
		pinglunAdapter = new PinglunAdapter(this, evaluateList, 0);
		pinglun_lv.setAdapter(pinglunAdapter);
		samehotel_lv = (MyListview) findViewById(R.id.samehotel_lv);
		samehotel_lv.setAdapter(new SamehotelAdapter(this));
		readmore = (Button) findViewById(R.id.readmore);
		readmore.setOnClickListener(this);
		back_btn = (Button) findViewById(R.id.titleback_btn);
		back_tv = (TextView) findViewById(R.id.back_tv);
		back_tv.setOnClickListener(this);
		back_btn.setOnClickListener(this);
		title_tv.setText(getIntent().getStringExtra("name"));
		title_right_btn.setBackgroundResource(R.mipmap.share_03);
		hotel_btn = (Button) findViewById(R.id.hotel_btn);
		hotel_btn.setOnClickListener(this);
		food_btn = (Button) findViewById(R.id.food_btn);
		food_btn.setOnClickListener(this);
		shopping_btn = (Button) findViewById(R.id.shopping_btn);
		shopping_btn.setOnClickListener(this);
		sign_btn = (Button) findViewById(R.id.sign_btn);
		sign_btn.setOnClickListener(this);
		// Hides the button for the merchant's own category; any other type leaves all four buttons
		// visible.
		switch (type) {
		case 0:
			hotel_btn.setVisibility(View.GONE);
			break;
		case 1:
			food_btn.setVisibility(View.GONE);
			break;
		case 2:
			shopping_btn.setVisibility(View.GONE);
			break;
		case 3:
			sign_btn.setVisibility(View.GONE);
			break;

		default:
			break;
		}
		ques_btn = (Button) findViewById(R.id.ques_btn);
		ques_btn.setOnClickListener(this);
		phone_tv = (TextView) findViewById(R.id.telephone_tv);
		phone_tv.setClickable(true);
		phone_tv.setOnClickListener(this);
		very = findViewById(R.id.very);
		good = findViewById(R.id.good);
		yiban = findViewById(R.id.yiban);
		bad = findViewById(R.id.bad);
		very_tv = (TextView) findViewById(R.id.very_tv);
		good_tv = (TextView) findViewById(R.id.good_tv1);
		yibna_tv = (TextView) findViewById(R.id.yiban_tv);
		bad_tv = (TextView) findViewById(R.id.bad_tv1);
		level_linearlayout = (LinearLayout) findViewById(R.id.level_relativelayout);
		location_relativelayout.setOnClickListener(this);
		back_layout = (RelativeLayout) findViewById(R.id.back_layout);
		back_layout.setClickable(true);
		back_layout.setOnClickListener(this);
	}

	/**
	 * Field initializers run at construction, before onCreate, so these lists already exist when
	 * initUi gives evaluateList to the adapter.
	 */
	List<MerchantEvaluate> evaluateList = new ArrayList<MerchantEvaluate>();
	List<String> listUrls = new ArrayList<String>();
	TextView yibna_tv;
	/**
	 * Path of the photo to upload; it is set when the camera starts or when the album returns, and
	 * read by onActivityResult and uploadMerchantImg.
	 */
	String mediaUrl = null;
	/**
	 * Starts as an empty Hotel so the click handlers have an object to read before the first
	 * response, though its fields may still be unset then.
	 */
	Hotel hotel = new Hotel();
	String TAG = "DetailsActivity";

	/**
	 * Fetches the merchant and renders it, falling back to the disk cache. A TreeMap iterates its
	 * keys in sorted order (account, category, merchantId), so the parameter string and the
	 * HMAC-SHA1 signature over it are built the same way for the same values.
	 */
	public void getData(String category, int merchantId) {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("account", account);
		map.put("category", category);
		map.put("merchantId", merchantId);
		String paramStr = Methodstatic.generateParamStr(map);
		String url = "http://tour.tripserver.example:8080/yms/merchantapi.i?m=getMerchant&"
				+ paramStr + "&signature="
				+ Methodstatic.getHmacSHA1(paramStr, "YOUR_API_SECRET");
		Log.i(TAG, "url=====" + url);
		// The full URL, account included, is the cache key, so cached details are kept per account
		// and merchant.
		detail_url = url;
		HttpUtils httpUtils = new HttpUtils();
		// An expiry of 0 keeps xUtils from serving a cached GET response, so each call reaches the
		// network; the lasting copy is handled by CacheUtil.
		httpUtils.configCurrentHttpCacheExpiry(0);
		httpUtils.send(HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(TAG, "responseInfo=====" + responseInfo.result);
				// Previous cached body and the date it was saved; both are read before parsing so
				// the error paths can fall back to them.
				String detailDes = cacheUtil.getCache(TripTogetherApplication.getInstance(), "merchant_detail", detail_url, 5);
				String date = cacheUtil.getCache(TripTogetherApplication.getInstance(), "url_time", detail_url, 5);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					// MsgCode "000000" means success; any other code shows MsgText and renders the
					// cached body if there is one.
					if (json.getString("MsgCode").equals("000000")) {
						// When MsgData is absent or the literal string "null", nothing is rendered
						// and nothing is cached.
						if (json.has("MsgData") && !json.getString("MsgData").equals("null")) {
							// The cache is rewritten when the body or the date is missing or
							// updateCache(date) returns true. If an older body exists and
							// updateCache is true, both old entries are removed first. The body is
							// then saved with today's date in yyyy-MM-dd form. With no cache at
							// all, both entries are simply written.
							if (TextUtils.isEmpty(detailDes) || TextUtils.isEmpty(date) || cacheUtil.updateCache(date)) {
								if (cacheUtil.updateCache(date) && !TextUtils.isEmpty(detailDes)) {
									cacheUtil.removeCache(TripTogetherApplication.getInstance(), "merchant_detail", detail_url, 5);
									cacheUtil.removeCache(TripTogetherApplication.getInstance(), "url_time", detail_url, 5);
								}
								cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(), "merchant_detail", detail_url, responseInfo.result, 5);
								cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(), "url_time", detail_url, format.format(new Date()), 5);
							}
							// A successful response is rendered whether or not it was cached.
							parseInfo(responseInfo.result);
						}
					}else {
						if (!TextUtils.isEmpty(detailDes)) {
							parseInfo(detailDes);
						}
						Toast.makeText(DetailsActivity.this,json.getString("MsgText"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Log.i("error", e.toString());
				}

			}

			@Override
			public void onFailure(HttpException e, String s) {
				// On network failure the cached body, if any, is rendered, then a "network
				// unavailable" toast is shown.
				String detailDes = cacheUtil.getCache(TripTogetherApplication.getInstance(), "merchant_detail", detail_url, 5);
				if (!TextUtils.isEmpty(detailDes)) {
					parseInfo(detailDes);
				}
				Toast.makeText(DetailsActivity.this, "网络不可用", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Takes the full response envelope, not MsgData alone; Gson maps MsgData onto Hotel and
	 * replaces the shared hotel field that the click handlers read.
	 */
	private void parseInfo(String response) {
		try {
			JSONObject jsonobject = new JSONObject(response);
			Gson gson = new Gson();
			hotel = gson
					.fromJson(jsonobject.getString("MsgData"),
							Hotel.class);
			hotelname_tv.setText(hotel.getName());
			// A row hidden here for an empty address is not made visible again by later calls.
			if (TextUtils.isEmpty(hotel.getAddress())) {
				location_relativelayout.setVisibility(View.GONE);
			} else {
				locating_tv.setText(hotel.getAddress());
			}
			if (TextUtils.isEmpty(hotel.getTel())) {
				phone_tv.setText("无");
			} else {
				phone_tv.setText(hotel.getTel());
			}
			if (TextUtils.isEmpty(hotel.getDescription())) {
				description.setText("暂无描述");
			} else {
				description.setText(hotel.getDescription());
			}
			// avgLevel arrives as a string and must parse as a float for the rating bar.
			ratingbar.setRating(Float.parseFloat(hotel.getAvgLevel()));
			// The review count is written only when it is non-empty and not "0"; otherwise the
			// view keeps its earlier text.
			if (!TextUtils.isEmpty(hotel.getEvaluateTotal()) && !hotel.getEvaluateTotal().equals("0"))
				pinglunnum_tv.setText(hotel.getEvaluateTotal() + "人评论");
			if (!TextUtils.isEmpty(hotel.getPrice()) && !hotel.getPrice().equals("0"))
				price_tv.setText(hotel.getPrice() + "￥/人");
			else
				price_tv.setVisibility(View.GONE);
			if (hotel.getMerchantServeList() == null || hotel.getMerchantServeList().size() == 0) {
				hotelservice.setText("暂无服务");
			} else {
				MerchantServiceAdapter serviceAdapter = new MerchantServiceAdapter(
						this, hotel.getMerchantServeList());
				gridview.setAdapter(serviceAdapter);
			}
			// One layout object is shared by every photo view: 100dp square with a 10px right
			// margin.
			android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
					Methodstatic.dip2px(this, 100),
					Methodstatic.dip2px(this, 100));
			lp.setMargins(0, 0, 10, 0);
			// A null list is replaced by an empty one so the upload callback can later append to
			// imglists.
			imglists = hotel.getMerchantImgList() != null ? hotel.getMerchantImgList() : new ArrayList<MerchantImg>();
			// With no photos, three placeholder images for the merchant's category are shown.
			// Example: a first category name of "美食" matches catagorys[1], so mrImgId[1] is shown
			// three times. If no name matches, the strip is left empty. Placeholders get no click
			// listener.
			if (imglists.size() == 0) {
				pic_linearlayout.removeAllViews();
				for (int i = 0; i < catagorys.length; i++) {
					if (hotel.getFirstCategoryName().equals(catagorys[i])) {
						for (int j = 0; j < 3; j++) {
							ImageView imageView = new ImageView(this);
							imageView.setBackgroundResource(mrImgId[i]);
							imageView.setLayoutParams(lp);
							imageView.setTag(j);
							pic_linearlayout.addView(imageView);
						}

					}
				}
			} else {
				// listUrls is cleared and refilled in the same order as the views, so view tag i
				// points at listUrls entry i.
				pic_linearlayout.removeAllViews();
				listUrls.clear();
				for (int i = 0; i < imglists.size(); i++) {
					ImageView imageView = new ImageView(this);
					imageView.setTag(i);
					imageView.setImageResource(R.mipmap.mr1);
					// UserType "0" selects the first image host and any other value the second.
					if (imglists.get(i).getUserType().equals("0")) {
						listUrls.add("http://image.tripserver.example/yiqiyou"
								+ "/" + imglists.get(i).getPhotoPath());
						loader.displayImage(
								"http://image.tripserver.example/yiqiyou" + "/"
										+ imglists.get(i).getPhotoPath(),
								imageView, options);

					} else {
						listUrls.add("http://tour.tripserver.example/yms" + "/"
								+ imglists.get(i).getPhotoPath());
						loader.displayImage(
								"http://tour.tripserver.example/yms" + "/"
										+ imglists.get(i).getPhotoPath(),
								imageView, options);
					}
					imageView.setScaleType(ScaleType.CENTER_CROP);
					imageView.setLayoutParams(lp);
					pic_linearlayout.addView(imageView);
					imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(DetailsActivity.this,
									DetailsPicItemActivity.class);
							intent.putExtra("urls", (Serializable) listUrls);
							intent.putExtra("index", ((Integer) v.getTag()).intValue());
							startActivity(intent);

						}
					});

				}
			}

			if (TextUtils.isEmpty(hotel.getStarLevel())) {
				level_tv.setVisibility(View.GONE);
			}
			Log.i(TAG, "");
			// With no reviews, the empty hint and divider are shown and "read more" is hidden.
			if (hotel.getMerchantEvaluateList() == null
					|| hotel.getMerchantEvaluateList().size() == 0) {
				dianping_relativelayout.setVisibility(View.VISIBLE);
				wushj_tv.setVisibility(View.VISIBLE);
				dpdy_line.setVisibility(View.VISIBLE);
				readmore.setVisibility(View.GONE);
			} else {
				wushj_tv.setVisibility(View.GONE);
				dpdy_line.setVisibility(View.GONE);
				// The "read more" button is shown only when there are more than 2 reviews.
				if (hotel.getMerchantEvaluateList().size() <= 2) {
					readmore.setVisibility(View.GONE);
				} else {
					readmore.setVisibility(View.VISIBLE);
				}
				dianping_relativelayout.setVisibility(View.VISIBLE);
				evaluateList.clear();
				evaluateList.addAll(hotel.getMerchantEvaluateList());
				pinglunAdapter.notifyDataSetChanged();
			}
			// Setting the checkbox here changes its state without calling the favorite API,
			// because onCheckedChanged acts only while the button is pressed.
			if(hotel.getIsFav()==1){
				collect_checkbox.setChecked(true);
			}else {
				collect_checkbox.setChecked(false);
			}

			// The distribution bars are drawn only when there are more than 5 reviews; since total
			// is then at least 6, setWidth never divides by zero.
			if (!TextUtils.isEmpty(hotel.getEvaluateTotal()) && Integer.parseInt(hotel.getEvaluateTotal()) > 5) {
				int first = hotel.getFirstEvaluate();
				int second = hotel.getSecondEvaluate();
				int three = hotel.getThreeEvaluate();
				int four = hotel.getFourEvaluate();
				int total = Integer.parseInt(hotel.getEvaluateTotal());
				setWidth(first, very, total, very_tv);
				setWidth(second, good, total, good_tv);
				setWidth(three, yiban, total, yibna_tv);
				setWidth(four, bad, total, bad_tv);
			} else {
				level_linearlayout.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales a bar to num/total of 330 pixels using integer math and shows the raw count. Example:
	 * num 3, total 12 gives 3*330/12 = 990/12 = 82 px wide and 20 px high.
	 */
	public void setWidth(int num, View view, int total, TextView tv) {
		LayoutParams lparam = view.getLayoutParams();
		lparam.width = num * 330 / total;
		lparam.height = 20;
		view.setLayoutParams(lparam);
		tv.setText("" + num);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
	}

	/**
	 * Sends each click to its action by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.map_tv:
			// 地图
			Intent mapIntent = new Intent(this, DetailsGoogleMapActivity.class);
			// Before the first response, lng and lat come from the empty Hotel.
			mapIntent.putExtra("lng", hotel.getLng());
			mapIntent.putExtra("lat", hotel.getLat());
			startActivity(mapIntent);
			break;
		case R.id.photo_tv:
			// 拍照
			if (user != null) {
				popWin = new SelectPopWin(this);
				// The full-screen popup is shown over the root "details" view.
				popWin.showAtLocation((View) findViewById(R.id.details),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			} else {
				Toast.makeText(this, "请先登录再传照片", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("tag", 1);
				startActivity(intent);
			}

			break;
		case R.id.write_tv:
			// 写点评
			if (user != null) {
				Intent writeIntent = new Intent(this, WritePinglunActivity.class);
				// The review screen gets the id as a String and the fixed type "0".
				writeIntent.putExtra("id", String.valueOf(id));
				writeIntent.putExtra("category", category);
				writeIntent.putExtra("type", "0");
				startActivity(writeIntent);
			} else {
				Toast.makeText(this, "请先登录才能写点评", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("tag", 1);
				startActivity(intent);
			}

			break;
		case R.id.location_relativelayout:
			Intent locIntent = new Intent(this, DetailsGoogleMapActivity.class);
			locIntent.putExtra("lng", hotel.getLng());
			locIntent.putExtra("lat", hotel.getLat());
			startActivity(locIntent);
			break;

		case R.id.telephone_tv:
			// 拨打电话
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
				callPhone();
			} else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.CALL_PHONE)) {
				Toast.makeText(this, "请给应用授予电话权限", Toast.LENGTH_LONG).show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 5);
			}
			break;
		case R.id.ques_btn:
			Intent ques = new Intent(this, LoadActivity.class);
			// The local name and address are used only when both are non-empty; otherwise the main
			// name and address are sent.
			if (!TextUtils.isEmpty(hotel.getLocalAddress()) && !TextUtils.isEmpty(hotel.getLocalName())) {
				ques.putExtra("name", hotel.getLocalName());
				ques.putExtra("address", hotel.getLocalAddress());
			} else {
				ques.putExtra("name", hotel.getName());
				ques.putExtra("address", hotel.getAddress());
			}
			startActivity(ques);
			break;
		case R.id.readmore:
			Intent readMoreIntent = new Intent(this, PinglunActivity.class);
			// Passes the whole review list from the last parsed Hotel to PinglunActivity.
			readMoreIntent.putExtra("list",
					(Serializable) hotel.getMerchantEvaluateList());
			startActivity(readMoreIntent);
			break;
		case R.id.hotel_btn:// 酒店
			// All four category buttons open HotelListActivity with type 1, their category label
			// as the flag, and the merchant's city name and code.
			Intent hotelIntent = new Intent(this, HotelListActivity.class);
			hotelIntent.putExtra("type", 1);
			hotelIntent.putExtra("flag", "酒店");
			hotelIntent.putExtra("city", this.hotel.getCityName());
			hotelIntent.putExtra("cityCode", this.hotel.getCityCode());
			startActivity(hotelIntent);
			break;
		case R.id.food_btn:// 美食
			Intent food = new Intent(this, HotelListActivity.class);
			food.putExtra("type", 1);
			food.putExtra("flag", "美食");
			food.putExtra("city", this.hotel.getCityName());
			food.putExtra("cityCode", this.hotel.getCityCode());
			startActivity(food);
			break;
		case R.id.shopping_btn:// 购物
			Intent shop = new Intent(this, HotelListActivity.class);
			shop.putExtra("type", 1);
			shop.putExtra("flag", "购物");
			shop.putExtra("city", this.hotel.getCityName());
			shop.putExtra("cityCode", this.hotel.getCityCode());
			startActivity(shop);
			break;
		case R.id.sign_btn:// 景点
			Intent sign = new Intent(this, HotelListActivity.class);
			sign.putExtra("type", 1);
			sign.putExtra("flag", "景点");
			sign.putExtra("city", this.hotel.getCityName());
			sign.putExtra("cityCode", this.hotel.getCityCode());
			startActivity(sign);
			break;
		// Three separate back controls all close the screen.
		case R.id.titleback_btn:
			finish();
			break;
		case R.id.back_layout:
			finish();
			break;
		case R.id.back_tv:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * isPressed keeps programmatic setChecked calls, such as the one in parseInfo, from reaching
	 * the server. A user who is not logged in has the box unchecked and is sent to log in.
	 * Checking sends status "1" and unchecking sends "-1", while the box already shows the new
	 * state.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView.isPressed()){
			if(SharedPreferencesUtils.getUser(this)==null){
				collect_checkbox.setChecked(false);
				Toast.makeText(this,"请先登录",Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("tag", 1);
				startActivity(intent);
				return;
			}
			if(isChecked){
				favotiteMerchant(account,"1",String.valueOf(id),category);
			}else {
				favotiteMerchant(account,"-1",String.valueOf(id),category);
			}
		}
	}

	/** Calls the number shown in phone_tv; the CALL_PHONE permission is granted by then. */
	private void callPhone() {
		// Dials the number as currently shown; when there is no phone number, parseInfo has put a
		// placeholder text there instead.
		startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone_tv.getText())));
	}

	/**
	 * Handles camera (1), album (4) and call (5) permission results; each granted branch repeats
	 * the action the user first asked for.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode){
			case WRITE_NOTE_PHOTO:
				if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
					// Granted camera: the same launch as in the popup, with the output file path
					// kept in mediaUrl for onActivityResult.
					Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File file = Methodstatic.getPhotoFile();
					mediaUrl = Methodstatic.getPhotoFile().getPath();
					photoIntent.putExtra("orientation", 0);
					photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					startActivityForResult(photoIntent,
							WRITE_NOTE_PHOTO);
				}else {
					Toast.makeText(this,"未给相机授权",Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			case 4:
				// album permission request
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
					Intent albumIntent;
					boolean isKitKatO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
					if (isKitKatO) {
						albumIntent=new Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						albumIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						albumIntent.addCategory(Intent.CATEGORY_OPENABLE);
					} else {
						albumIntent=new Intent(Intent.ACTION_GET_CONTENT);
					}
					albumIntent.setType("image/*");
					startActivityForResult(albumIntent,
							WRITE_NOTE_ALBUM);
					// The album branch of the popup does not dismiss it while asking for
					// permission, so it is closed here.
					popWin.dismiss();
				}else {
					Toast.makeText(this,"相册未授权",Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			case 5:
				// call permission request
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
					callPhone();
				}else {
					Toast.makeText(this,"未给电话授权",Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			default: break;
		}
		// The denied branches return early and skip this super call.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Handles the camera and album results. Both show a loading dialog and start an upload; that
	 * dialog is closed by the upload's failure callback, by a server error, or by the handler.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_NOTE_PHOTO:
			if (resultCode == RESULT_OK) {
				// When the photo's EXIF orientation is not 0, the file is decoded at reduced size,
				// rotated and written back as PNG, so the rotated upload is the smaller copy; an
				// unrotated photo is uploaded at full size.
				int degree = readPictureDegree(mediaUrl);
				Log.e("degree-->", degree + "");
				if (degree != 0) {
					Bitmap bitmap = getCompressPhoto(mediaUrl);
					Bitmap rotatedBitmap = rotaingImageView(degree, bitmap);
					File f = new File(mediaUrl);
					if (f.exists()) {
						f.delete();
					}
					try {
						FileOutputStream out = new FileOutputStream(f);
						// PNG is lossless, so the quality value 90 has no effect.
						rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
						out.flush();
						out.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					DialogUtils.show_loading_dialog(this, "正在上传照片", true);
					// user is expected to be set here because the photo path requires a login; any
					// exception is only printed.
					uploadMerchantImg(this, user.getAccount(), category, id + "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(this, "未获取图片", Toast.LENGTH_SHORT).show();
			}

			break;
		case WRITE_NOTE_ALBUM:
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {

				Uri uri = data.getData();
				try {
					// The picked content Uri is turned into a file path by Methodstatic.getPath;
					// the toast then shows that path.
					mediaUrl = Methodstatic.getPath(this, uri);
					Toast.makeText(this, mediaUrl, Toast.LENGTH_SHORT).show();
					DialogUtils.show_loading_dialog(this, "正在上传照片", true);
					uploadMerchantImg(this, user.getAccount(), category, id + "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(this, "未从相册获取图片", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	// 压缩图片
	public static Bitmap getCompressPhoto(String path) {
		// Decodes at a reduced size. BitmapFactory rounds inSampleSize down to a power of two, so
		// 10 acts as 8 and a 4000x3000 photo becomes 500x375. The result is null if the file
		// cannot be decoded.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = 10;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);

		return bitmap;
	}

	/**
	 * 读取图片属性：旋转的角度
	 * 
	 * @param path
	 *            图片绝对路径
	 * @return degree旋转的角度
	 */
	public static int readPictureDegree(String path) {
		// Maps EXIF orientation to clockwise degrees; a normal, flipped or missing orientation, or
		// an IOException, gives 0.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 旋转图片
	 * 
	 * @return Bitmap
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		// 旋转图片 动作
		Matrix matrix = new Matrix();
		// Rotates about the origin; createBitmap with the matrix sizes the output to the rotated
		// bounds, so 500x375 at 90 becomes 375x500, and true turns on filtering.
		matrix.postRotate(angle);
		System.out.println("angle2=" + angle);
		// 创建新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizedBitmap;
	}

	/**
	 * Cache key for the current details request, set by getData and read in its callbacks.
	 */
	String detail_url = "";
	String account = "";

	/**
	 * Sends the photo as a multipart POST. The signature covers only account, category and
	 * merchantId, not the file, and uses getHmacSHA rather than the getHmacSHA1 used for GET
	 * requests. The file part is named by its own path and added only when the file exists;
	 * without it, the request is still sent.
	 */
	public void uploadMerchantImg(Context context, String account,
			String category, String merchantId) {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("account", account);
		map.put("category", category);
		map.put("merchantId", merchantId);
		String paramStr = Methodstatic.generateParamStr(map);
		HttpUtils httpUtils = new HttpUtils();
		RequestParams param = new RequestParams("ISO8859-1");
		File file = new File(mediaUrl);
		if (file.exists()) {
			param.addBodyParameter(mediaUrl, file);
		}
		param.addBodyParameter("account", account);
		param.addBodyParameter("category", category);
		param.addBodyParameter("merchantId", merchantId);
		param.addBodyParameter("signature",
				Methodstatic.getHmacSHA(paramStr, "YOUR_API_SECRET"));
		httpUtils.send(HttpMethod.POST,
				"http://tour.tripserver.example:8080/yms/merchantapi.i?m=uploadMerchantImg", param,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						Log.i("uploadMerchantImg->", responseInfo.result);
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(responseInfo.result);
							Gson gson = new Gson();
							// MsgData is an array of stored images, each posted to the handler. If
							// imglists was empty, the placeholders are cleared and the first image
							// goes as what 0 with the object; later ones go as what 1 with arg1
							// set to the index before the add. Example: with 3 photos, a new one
							// gets arg1 3 and becomes imglists.get(3).
							if (jsonObject.getString("MsgCode").equals("000000")) {
								JSONArray jsonarray = jsonObject
										.getJSONArray("MsgData");
								for (int i = 0; i < jsonarray.length(); i++) {
									JSONObject jsonobj = jsonarray
											.getJSONObject(i);
									MerchantImg mcimg = gson.fromJson(
											jsonobj.toString(),
											MerchantImg.class);
									Message msg = handler.obtainMessage();
									if (imglists == null || imglists.size() == 0) {
										pic_linearlayout.removeAllViews();
										imglists.add(mcimg);
										msg.what = 0;
										msg.obj = mcimg;
									} else {
										msg.what = 1;
										msg.arg1 = imglists.size();
										imglists.add(mcimg);
									}
									handler.sendMessage(msg);
								}

							} else {
								Toast.makeText(
										DetailsActivity.this,
										jsonObject.getString("MsgText"),
										Toast.LENGTH_SHORT).show();
								DialogUtils.dismiss_dialog();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException e,
							String s) {
						e.printStackTrace();
						DialogUtils.dismiss_dialog();
					}
				});

	}

	/**
	 * Adds each uploaded image to the strip. For what 1 it looks the image up in imglists by arg1
	 * and uses that index as the tag; for what 0 it takes the image from msg.obj and uses tag 0.
	 * UserType is parsed to pick the host, and the loading dialog is closed after every message.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				String path = imglists.get(msg.arg1).getPhotoPath();
				int tag = Integer
						.parseInt(imglists.get(msg.arg1).getUserType());
				loadImg(path, tag, msg.arg1);
			} else if (msg.what == 0) {
				MerchantImg img = (MerchantImg) msg.obj;
				String path = img.getPhotoPath();
				int tag = Integer.parseInt(img.getUserType());
				loadImg(path, tag, 0);
			}
			DialogUtils.dismiss_dialog();
		};
	};
	// 类型
	String[] catagorys = { "酒店", "美食", "景点", "购物" };

	int[] mrImgId = { R.mipmap.mrhotel, R.mipmap.mrfood, R.mipmap.mrsign,
			R.mipmap.mrshop };

	/**
	 * Shared by getData's callbacks for every cache read and write.
	 */
	CacheUtil cacheUtil = new CacheUtil();
	List<MerchantImg> imglists = new ArrayList<MerchantImg>();

	/**
	 * 拍照选择的pop
	 */
	class SelectPopWin extends PopupWindow implements OnClickListener {
		LayoutInflater inflater;
		View view;
		TextView pop_write_photo, pop_write_video, pop_write_album,
				pop_write_cancel;

		public SelectPopWin(Context context) {
			inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.pop_write_dialog_layout, null);
			pop_write_photo = (TextView) view.findViewById(R.id.pop_write_photo);
			pop_write_video = (TextView) view.findViewById(R.id.pop_write_video);
			pop_write_album = (TextView) view.findViewById(R.id.pop_write_album);
			pop_write_cancel = (TextView) view.findViewById(R.id.pop_write_cancel);
			setContentView(view);
			// Filling the screen lets the touch listener below catch taps outside the panel.
			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.MATCH_PARENT);
			ColorDrawable colorDrawable = new ColorDrawable(getResources()
					.getColor(R.color.pop_bg));
			setBackgroundDrawable(colorDrawable);
			setFocusable(true);
			pop_write_cancel.setOnClickListener(this);
			pop_write_album.setOnClickListener(this);
			pop_write_photo.setOnClickListener(this);
			pop_write_video.setVisibility(View.GONE);
			view.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The panel's top, compared with the touch y in the same root view's
					// coordinates, tells whether the release landed above the panel; that
					// dismisses the popup, and returning true consumes every touch.
					int height = view.findViewById(R.id.pop_write_layout).getTop();
					int y = (int) event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (y < height) {
							dismiss();
						}
					}
					return true;
				}
			});

		}

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pop_write_cancel:
				dismiss();
				break;
			// Same three-step permission pattern as the phone call. The request uses
			// WRITE_NOTE_PHOTO, so onRequestPermissionsResult case 1 starts the camera once
			// permission is granted.
			case R.id.pop_write_photo:
				//1.检查是否授权
				if(ContextCompat.checkSelfPermission(TripTogetherApplication.getInstance(),
						Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED){
					//2.已经获取授权
					Intent photoIntent;
					try {
						photoIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						File file = Methodstatic.getPhotoFile();
						mediaUrl = Methodstatic.getPhotoFile().getPath();
						photoIntent.putExtra("orientation", 0);
						photoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(file));
						startActivityForResult(photoIntent,
								WRITE_NOTE_PHOTO);
					} catch (Exception e) {
						Toast.makeText(DetailsActivity.this, "请给应用设置相机权限",
								Toast.LENGTH_SHORT).show();
					}
				}else if(ActivityCompat.shouldShowRequestPermissionRationale(DetailsActivity.this,
						Manifest.permission.CAMERA)){
					//3.若申请过且第二次申请
					Toast.makeText(DetailsActivity.this,"请给应用授予相机权限",Toast.LENGTH_LONG).show();
				}else {
					//4.已拒绝不再询问或没有申请过
					ActivityCompat.requestPermissions(DetailsActivity.this,new String[]{Manifest.permission.CAMERA},WRITE_NOTE_PHOTO);
				}

				// The popup is closed in all three camera branches.
				dismiss();
				break;
			// The popup closes here only when permission is already granted. In the rationale
			// branch it stays open, and after a request it is closed by onRequestPermissionsResult
			// case 4.
			case R.id.pop_write_album:
				if(ContextCompat.checkSelfPermission(DetailsActivity.this,
						Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
					Intent albumIntent;
					boolean isKitKatO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
					if (isKitKatO) {
						albumIntent=new Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						albumIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						albumIntent.addCategory(Intent.CATEGORY_OPENABLE);
					} else {
						albumIntent=new Intent(Intent.ACTION_GET_CONTENT);
					}
					albumIntent.setType("image/*");
					startActivityForResult(albumIntent,
							WRITE_NOTE_ALBUM);
					dismiss();
				}else if(ActivityCompat.shouldShowRequestPermissionRationale(DetailsActivity.this,
						Manifest.permission.READ_EXTERNAL_STORAGE)){
					Toast.makeText(DetailsActivity.this,"相册未授权，无法打开相册",Toast.LENGTH_SHORT).show();
				}else {
					ActivityCompat.requestPermissions(DetailsActivity.this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},4);

				}

				break;

			default:
				break;
			}
		}
	}

	/**
	 * Sends a signed favorite or unfavorite GET, built like getData's with an added status. On any
	 * HTTP success, whatever the MsgCode, the local DB is updated: status "1" stores the current
	 * hotel, and any other status deletes the record.
	 */
	public void favotiteMerchant(final String account, final String status, String merchantId, final String category) {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("account", account);
		map.put("category", category);
		map.put("merchantId", merchantId);
		map.put("status",status);
		String paramStr = Methodstatic.generateParamStr(map);
		String url = "http://tour.tripserver.example:8080/yms/merchantapi.i?m=favoriteMerchant&"
				+ paramStr + "&signature="
				+ Methodstatic.getHmacSHA1(paramStr, "YOUR_API_SECRET");
		Log.i(TAG, "url=====" + url);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(TAG, "responseInfo===" + responseInfo.result);
				if(status.equals("1")){
					dbUtil.insertMerchant(account,category,merchantId,hotel);
					Toast.makeText(DetailsActivity.this,"已收藏",Toast.LENGTH_SHORT).show();
				}else {
					dbUtil.deleteMerchant(account,merchantId);
					Toast.makeText(DetailsActivity.this,"取消收藏",Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
			}
		});
	}
}
