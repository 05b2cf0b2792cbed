/*
 * Searches in one of two modes, chosen by the "tag" intent extra. In merchant mode (tag 2) the
 * typed text, optional category and city code go as a signed POST to the merchant search API. The
 * JSON reply fills the shared list that SearchAdapter shows, and tapping a row opens
 * DetailsActivity. In the other mode the text is matched in memory against the passed-in city
 * list, the matches are shown with ListAdapter, and the "tip" extra picks what a tapped city does.
 * Intent extras are read before the views are set up, so the first tag check already sees the
 * passed value.
 */
package com.lx.triptogether;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.CityModel;
import bean.Hotel;
import bean.UserBean;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

/**
 *	搜索界面
 */
public class SearchActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	Button back_btn;
	RelativeLayout back_layout;
	Button search_btn;  //搜索按钮
	Button type_btn;  // 选择类型按钮
	EditText editText; // 搜索框
	ProgressBar progressBar;
	private TextView title_tv;
	private TextView back_tv;
	private TextView search_tv;   // 搜索提示语
	String flag;

	private ListView lv;
	private TextView typename_tv;  //选择类型提示
	LinearLayout type_layout;
	private TextView type_hotel;   //  酒店
	private TextView  type_cate;     //餐饮
	private TextView type_shop;    // 购物
	private TextView type_view;     //景点
	/**
	 * Filled nowhere in this class; the city search works on mCityNames and citynames instead.
	 */
	ArrayList<CityModel> citys = new ArrayList<CityModel>();
	CityModel city;
	/**
	 * Stays empty until a type is picked, so a search without a chosen type sends an empty
	 * category.
	 */
	String category = "";
	UserBean user;
	String account = "";
	String searchStr = "";
	String TAG =SearchActivity.class.getSimpleName();

	SearchAdapter adpter;
	/**
	 * This same list object is handed to SearchAdapter, so clearing or refilling it and then
	 * calling notifyDataSetChanged changes what the merchant list shows. onItemClick reads it by
	 * position for the same reason.
	 */
	List<Hotel> list = new ArrayList<Hotel>();
	/**
	 * Parsed hotels are staged here and copied into list in one addAll, so list is only ever
	 * cleared and refilled as a whole.
	 */
	List<Hotel> tempList = new ArrayList<Hotel>();

	/**
	 * 	tag  用来标识数据是 城市数据   还是  酒店或者店铺数据，2 是店铺数据，其他值是城市数据
	 */
	int tag = 2;

	/**
	 * tip  标识点击城市后的处理：1 打开酒店列表，2 打开打卡搜索，3 返回所选城市
	 */
	int tip = 1;

	ArrayList<CityModel>mCityNames = new ArrayList<CityModel>();   //传入的全部城市,用于搜索对比
	ArrayList<CityModel>citynames = new ArrayList<CityModel>(); //拿到搜索框的内容和mCityNames 来做的模糊对比



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// initData must run first: initUi reads tag to decide whether the type prompt is shown.
		initData();
		initUi();

	}
	public void  initUi() {
		title_tv = (TextView)findViewById(R.id.title_tv);
		back_btn = (Button)findViewById(R.id.titleback_btn);   //标题的返回按钮
		back_tv = (TextView)findViewById(R.id.back_tv);

		back_btn.setOnClickListener(this);
		back_tv.setOnClickListener(this);
		back_layout = (RelativeLayout)findViewById(R.id.back_layout);
		back_layout.setClickable(true);
		back_layout.setOnClickListener(this);

		title_tv.setText(R.string.search);

		lv = (ListView) findViewById(R.id.search_lv);
		type_layout = (LinearLayout)findViewById(R.id.type_layout);

		search_btn = (Button)findViewById(R.id.search_btn);
		search_btn.setOnClickListener(this);
		search_tv = (TextView)findViewById(R.id.search_tv);
		editText = (EditText)findViewById(R.id.search_et);

		typename_tv = (TextView)findViewById(R.id.type_tv);
		type_btn = (Button)findViewById(R.id.search_iv);

		type_hotel = (TextView)findViewById(R.id.type_hotel);
		type_cate = (TextView)findViewById(R.id.type_cate);
		type_shop = (TextView)findViewById(R.id.type_shop);
		type_view = (TextView)findViewById(R.id.type_view);
		// The adapter wraps the shared list, which is still empty at this point.
		adpter = new SearchAdapter(this, list);

		if(tag==2) {
			typename_tv.setVisibility(View.VISIBLE);
		}

		// The search_iv button is always hidden; type selection goes through typename_tv instead.
		type_btn.setVisibility(View.INVISIBLE);

		typename_tv.setOnClickListener(this);
		type_view.setOnClickListener(this);
		type_shop.setOnClickListener(this);
		type_cate.setOnClickListener(this);
		type_hotel.setOnClickListener(this);

		lv.setAdapter(adpter);
		lv.setOnItemClickListener(this);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

	}
	public void initData() {
		user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
		if(user!=null){
			account = user.getAccount();	  //账号
		}

		city = (CityModel)getIntent().getSerializableExtra("city");
		tag = getIntent().getIntExtra("tag", 2);
		mCityNames = (ArrayList<CityModel>)getIntent().getSerializableExtra("data");
		flag = getIntent().getStringExtra("flag");
		tip = getIntent().getIntExtra("tip", 1);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Each of the four type choices stores its category key, hides the chooser and
			// re-enables the search button that opening the chooser disabled.
			case R.id.type_hotel:  // 酒店
				category = "hotel";
				type_layout.setVisibility(View.GONE);
				search_btn.setClickable(true);
				break;

			case R.id.type_cate:// 餐饮
				category = "cate";
				type_layout.setVisibility(View.GONE);
				search_btn.setClickable(true);
				break;

			case R.id.type_view:// 景点
				category = "view";
				type_layout.setVisibility(View.GONE);
				search_btn.setClickable(true);
				break;

			case R.id.type_shop:// 购物
				category = "shop";
				type_layout.setVisibility(View.GONE);
				search_btn.setClickable(true);

				break;
			// No break here, so the title back button falls through to the back_layout case and
			// also finishes.
			case R.id.titleback_btn: //标题栏的返回按钮

			case R.id.back_layout:
				finish();
				break;

			case R.id.back_tv:
				finish();
				break;
			case R.id.search_btn: // 搜索按钮点击事件

				searchStr = editText.getText().toString();

				// The progress bar is shown before the blank check and hidden again right away if
				// the text is only whitespace.
				if(tag==2) {
					progressBar.setVisibility(View.VISIBLE);
					if(TextUtils.isEmpty(searchStr.trim())){
						Toast.makeText(SearchActivity.this, "搜索内容为空", Toast.LENGTH_SHORT).show();
						progressBar.setVisibility(View.GONE);
					}else {
						// The trimmed text is what gets sent. A city code is required here, so
						// merchant mode relies on a "city" extra having been passed.
						searchData(account,city.getCityCode(),category,searchStr.trim());
					}

				}else {
					// City mode: contains is case-sensitive and uses the untrimmed text, so an
					// empty box matches every city. For example, with "杭州" and "广州" in mCityNames,
					// the input "州" keeps both.
					citynames.clear();
					for(CityModel city:mCityNames){
						if(city.getCityName().contains(searchStr)){
							citynames.add(city);
						}
					}
					if(citynames.size()>0){
						search_tv.setVisibility(View.GONE);
						// Both branches install a fresh ListAdapter over citynames, so an empty
						// result also clears the old rows. onItemClick indexes citynames with the
						// same positions.
						lv.setAdapter(new ListAdapter(SearchActivity.this,citynames));
					}else {
						search_tv.setVisibility(View.VISIBLE);
						search_tv.setText("0个搜索结果");
						lv.setAdapter(new ListAdapter(SearchActivity.this,citynames));
					}
				}
				break;
			case R.id.type_tv: // 选择提示语 (显示或者隐藏 选择内容)
				// Toggles the type chooser; while it is open the search button is not clickable.
				if(type_layout.getVisibility()==View.VISIBLE) {
					type_layout.setVisibility(View.GONE);
					search_btn.setClickable(true);
				} else {
					type_layout.setVisibility(View.VISIBLE);
					search_btn.setClickable(false);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Merchant rows map one-to-one onto list, since SearchAdapter's getItem returns null. The
		// detail screen receives the id, name and lower-cased first category code.
		if(tag==2) {
			Intent intent = new Intent(this, DetailsActivity.class);
			intent.putExtra("id", list.get(position).getId());
			intent.putExtra("name", list.get(position).getName());
			intent.putExtra("category", list.get(position).getFirstCategoryCode().toLowerCase());

			startActivity(intent);
		}else {
			CityModel cityModel = citynames.get(position);
			// tip 1 opens the hotel list and keeps this screen on the back stack. tip 2 opens the
			// check-in search and closes this screen. tip 3 returns the chosen city to the caller
			// under "cityModel" with RESULT_OK. Any other value does nothing.
			if(tip==1) { // 酒店列表

				Intent intent = new Intent().setClass(this, HotelListActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("flag", flag);
				intent.putExtra("city", cityModel.getCityName());
				intent.putExtra("cityCode", cityModel.getCityCode());
				startActivity(intent);

			}else if(tip == 2){  // 打卡
				Intent intent = new Intent(this,RecordSearchActivity.class);
				intent.putExtra("city", cityModel);

				startActivity(intent);
				finish();

			}else if(tip == 3){// 返回所选城市
				Intent intent = new Intent();
				intent.putExtra("cityModel", cityModel);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}


	public void searchData(String account,String cityCode,String category,String name) {
		// The TreeMap keeps its keys in sorted order, so the string passed to generateParamStr
		// always lists them in the same order.
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("account", account);
		map.put("cityCode", cityCode);
		map.put("category", category);
		map.put("lng", "");
		map.put("lat", "");
		map.put("name", name);


		// The signature is computed over this string, which holds the raw name. The body below
		// carries encodedName instead.
		String paramStr = Methodstatic.generateParamStr(map);
		String url = "http://api.example:8080/yms/merchantapi.i?m=searchMerchant";
		Log.i(TAG, "url====="+url);
		HttpUtils httpUtils = new HttpUtils();
		// The request params use the ISO8859-1 charset.
		RequestParams params = new RequestParams(
				"ISO8859-1");
		String encodedName = null;
		// Only text that Methodstatic.iFChinese flags is passed through Methodstatic.utf8. If that
		// throws UnsupportedEncodingException, encodedName stays null.
		if(Methodstatic.iFChinese(name)) {
			try {
				encodedName = Methodstatic.utf8(name);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			encodedName = name;
		}
		params.addBodyParameter("account", account);
		params.addBodyParameter("category", category);
		params.addBodyParameter("cityCode", cityCode);
		params.addBodyParameter("lng", "");
		params.addBodyParameter("lat", "");
		params.addBodyParameter("name", encodedName);
		params.addBodyParameter("signature",Methodstatic.getHmacSHA(paramStr, "YOUR_MERCHANT_API_SECRET"));

		httpUtils.send(HttpRequest.HttpMethod.POST, url, params,new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException e, String s) {
				// A network failure only hides the spinner and shows a toast, so the previous
				// results stay on screen.
				progressBar.setVisibility(View.GONE);
				Toast.makeText(SearchActivity.this, "网络不可用", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(TAG, "responseInfo======"+responseInfo.result);
				try {

					progressBar.setVisibility(View.GONE);

					JSONObject json = new JSONObject(responseInfo.result);
					// "000000" marks success. Any other code shows the server's MsgText and leaves
					// the list untouched.
					if(json.getString("MsgCode").equals("000000")) {
						Gson gson = new Gson();
						// Both lists are cleared before parsing, so a success with empty data ends
						// with an empty list.
						list.clear();
						tempList.clear();

						// A missing MsgData key makes getString throw, and the catch below
						// swallows it. An explicit JSON null comes back as the text "null", which
						// leads to the zero-results branch.
						if(json.getString("MsgData")!=null&&!json.getString("MsgData").equals("null")) {
							search_tv.setVisibility(View.GONE);
							JSONArray array = json.getJSONArray("MsgData");

							if(array!=null) {
								for(int i=0;i<array.length();i++) {
									// Each array entry is re-read as a string and mapped onto
									// Hotel by Gson. Null results are skipped.
									Hotel hotel = gson.fromJson(array.getString(i), Hotel.class);

									if(hotel!=null) {
									  tempList.add(hotel);
									}
								}
							}
							list.addAll(tempList);
							tempList.clear();
							adpter.notifyDataSetChanged();

						} else {
							search_tv. setVisibility(View.VISIBLE);
							search_tv.setText("0个搜索结果");
							adpter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(SearchActivity.this, json.getString("MsgText"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}



	/**
	 * Shows city matches. A row gets a visible letter header only when its letter differs from the
	 * row above it.
	 */
	static class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater; // 加载布局
		private List<CityModel> list;
		public ListAdapter(Context c, List<CityModel> list) {
			inflater = LayoutInflater.from(c);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, since rows have no other key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				// Rows are inflated only when no recycled view is offered. Otherwise the holder
				// stored in the view's tag is reused.
				convertView = inflater.inflate(R.layout.list_item, null);
				holder = new ViewHolder();
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.place = (TextView) convertView.findViewById(R.id.place);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(this.list.get(position).getCityName());
			holder.place.setText("(" + this.list.get(position).getCityProvince() + ")");
			// 当前码
			String currentStr = this.list.get(position).getCityLetter();
			// 前面码
			String previewStr = (position - 1) >= 0 ? this.list
					.get(position - 1).getCityLetter() : " ";
			// 不一样
			if (!previewStr.equals(currentStr)) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else {
				holder.alpha.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder {
			TextView alpha; // 首字母
			TextView name; // 名字
			TextView place; // 地区
		}

	}


	/**
	 * Inner, non-static adapter for merchant results. It reads straight from the list reference it
	 * was given.
	 */
	class SearchAdapter extends BaseAdapter{  //商户搜索结果的适配器

		DisplayImageOptions options;
		List<Hotel> lists;
		Context context;
		ImageLoader loader;
		LayoutInflater inflater;
		public SearchAdapter(Context context,List<Hotel> list) {
			super();
			this.context = context;
			this.lists = list;
			loader = Methodstatic.getImageLoader();
			// The argument 20 goes to Methodstatic.getOptions; its meaning is defined there.
			options = Methodstatic.getOptions(20);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId carry no data; clicks read the outer list instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.hotel_lv_item, null);
				viewHolder.location_tv = (TextView)convertView.findViewById(R.id.location);
				viewHolder.name_tv= (TextView)convertView.findViewById(R.id.hotelname_tv);
				viewHolder.pic = (ImageView)convertView.findViewById(R.id.pic);
				viewHolder.price_tv= (TextView)convertView.findViewById(R.id.pinglunnum_tv);
				viewHolder.star = (RatingBar)convertView.findViewById(R.id.item_ratingbar1);
				viewHolder.type_tv = (TextView)convertView.findViewById(R.id.type);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Hotel hotel = lists.get(position);
			// getAvgLevel must hold a numeric string, because parseFloat throws on anything else
			// and the row is never drawn.
			viewHolder.star.setRating(Float.parseFloat(hotel.getAvgLevel()));  //平均评分
			// The image URL is the fixed server prefix joined with the hotel's relative cover
			// path.
			loader.displayImage("http://api.example/yms/"+hotel.getCoverPic(), viewHolder.pic, options);  //logo
			viewHolder.type_tv.setText(hotel.getSecondCategoryName());   //类别
			viewHolder.price_tv.setText(hotel.getPrice()+"/人");         //人均价格
			viewHolder.name_tv.setText(hotel.getName());          // 酒店名字
			// The address is reset to empty text when missing, so a recycled row never keeps an
			// older hotel's address.
			if(!TextUtils.isEmpty(hotel.getAddress())) {
				viewHolder.location_tv.setText(hotel.getAddress());     //酒店地址
			} else {
				viewHolder.location_tv.setText("");
			}
			return convertView;
		}
		public class ViewHolder {
			ImageView pic;
			RatingBar star;
			TextView name_tv;
			TextView location_tv;
			TextView price_tv;
			TextView type_tv;
		}
	}
}
