/*
 * Searches a city's travel notes by title and shows the results in a list where each note can be
 * favorited or opened. The search icon reads the text field and calls loadRecord, which builds a
 * sorted, HMAC-SHA1-signed GET query. On success, loadRecord refills recordsList and the parallel
 * collectList of favorite flags, then refreshes the adapter. The inner adapter draws each row and
 * routes its clicks: the heart icon flips the flag locally and calls favoriteTravelNote, while the
 * title, cover image and row open ReadDetailActivity. initData must run before any search, because
 * it sets the account and city used in the query.
 */
package com.lx.triptogether;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.CityModel;
import bean.Record;
import bean.UserBean;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import dbUtils.DBUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

import view.MyListview;

public class RecordSearchActivity extends Activity implements View.OnClickListener{
	
	Button titleback_btn;
	TextView title_tv;
	TextView back_tv;
	MyListview listView;
	MyLvAdapter myLvAdapter;
	EditText search_edit;
	ImageView search_iv;
	TextView tip_tv;
	
	DBUtil dbUtil;
	UserBean user;
	CityModel city;
	/**
	 * The adapter holds this same list instance, so the list is changed in place with clear and
	 * addAll and never reassigned.
	 */
	List<Record> recordsList = new ArrayList<Record>();
	/**
	 * tempList is a staging list for parsed records; it is emptied after its contents are copied
	 * into recordsList.
	 */
	List<Record> tempList = new ArrayList<Record>();
	/**
	 * collectList holds one favorite flag per record, where entry i belongs to recordsList entry
	 * i. getView indexes both lists by the same position.
	 */
	List<Boolean> collectList = new ArrayList<Boolean>();
	
	String TAG = "RecordSearchActivity";
	/**
	 * The account stays empty when no user is stored, and that value is still sent in the query.
	 */
	String account = "";//用户账号 
	String title = "";//游记标题搜索
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_search);
		dbUtil = new DBUtil(TripTogetherApplication.getInstance());
		title_tv = (TextView) findViewById(R.id.title_tv);
		titleback_btn = (Button) findViewById(R.id.titleback_btn);
		back_tv = (TextView) findViewById(R.id.back_tv);
		listView = (MyListview) findViewById(R.id.search_record_list);
		search_iv = (ImageView) findViewById(R.id.search_btn);
		search_edit = (EditText) findViewById(R.id.search_edit);
		myLvAdapter = new MyLvAdapter(this, recordsList);
		listView.setAdapter(myLvAdapter);
		
		title_tv.setText("游记搜索");
		titleback_btn.setOnClickListener(this);
		back_tv.setClickable(true);
		back_tv.setOnClickListener(this);
		
		tip_tv = (TextView) findViewById(R.id.tip_tv);
		
		// initData runs before the search listener can fire. The launching intent must carry a
		// CityModel under "city", because the search handler dereferences it.
		initData();
		search_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				title = search_edit.getText().toString();
				// The current field text is sent as is, including when it is empty.
				loadRecord(account,city.getCityCode(),title);
			}
		});
	}
	
	public void initData(){
		//获取当前用户信息
		user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
		if (user!=null) {
			account = user.getAccount();
		}
		
		city = (CityModel) getIntent().getSerializableExtra("city"); 
		
		title = "";//游记标题搜索
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleback_btn:
			this.finish();
			break;
		case R.id.back_tv:
			this.finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The travel city code sent comes from the city field set in initData.
	 */
	public void loadRecord(String account,String travelCityCode,String title){
		// A TreeMap with ascending string order fixes the key order as account, title,
		// travelCityCode. Because the signature is computed over this order, the server can
		// rebuild the same string.
		Map<String , String > map = new TreeMap<String, String>(new Comparator<String>() {
		   public int compare(String obj1, String obj2) {
		    // 升序排序
		    return obj1.compareTo(obj2);
		   }
		});
		
		map.put("account", account);
		map.put("travelCityCode", city.getCityCode());
		map.put("title", title);

		//添加签名URL
		StringBuilder sb = new StringBuilder();
		StringBuilder query = new StringBuilder();
		Set<String> keySet = map.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			// sb collects raw values for signing, while query collects Uri-encoded values for the
			// URL. For account a, title t and city code c, the signed text is
			// "account=a&title=t&travelCityCode=c".
			sb.append(key + "=" + map.get(key) + "&");
			query.append(key + "=" + Uri.encode(map.get(key)) + "&");

		}
		
		
       // The substring call drops the trailing '&'. The map always holds three entries, so sb is
       // never empty at this point.
       String signature = Methodstatic.getHmacSHA1(sb.toString().substring(0,sb.length() - 1),"SIGNATURE_KEY_PLACEHOLDER");
		
		// query already ends in '&', so the signature parameter is appended directly after it.
		String url = "http://api.travel.example:8080/yms/travelnoteapi.i?m=searchTravelNote&" + query.toString() + "signature=" + signature;
		Log.i(TAG, "url=====" + url);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(TAG, "response=====" + responseInfo.result);
				
				try {
					// The old results are cleared and the adapter is notified before parsing
					// begins. As a result, an error code, an empty result or a JSON error all
					// leave an empty list on screen.
					recordsList.clear();
					collectList.clear();
					myLvAdapter.notifyDataSetChanged();
					JSONObject json = new JSONObject(responseInfo.result);
					// "000000" is treated as success; any other code shows the server's MsgText as
					// a toast.
					if (json.getString("MsgCode").equals("000000")) {
						Gson gsonTemp = new Gson();
						// A JSON null comes back from getString as the text "null", which this
						// check catches; in that case the "no results" tip is shown instead.
						if (!(json.getString("MsgData") == null)
				                && !json.getString("MsgData").equals("null")) {
							tip_tv.setVisibility(View.GONE);
							JSONArray jArray = json.getJSONArray("MsgData");
							for (int i = 0; i < jArray.length(); i++) {
								// Each array element is parsed by Gson into a Record, and null
								// results are skipped.
								Record rd = gsonTemp.fromJson(jArray.getString(i), Record.class);
								if (rd!=null) {
									tempList.add(rd);
								}
							}
							
							recordsList.addAll(tempList);
							for (Record rd:tempList) {
								// Only an isFav value of "1" marks a record as favorited; any
								// other value maps to false. This loop keeps collectList the same
								// length as recordsList.
								if (rd.getIsFav().equals("1")) {
									collectList.add(true);
								}else {
									collectList.add(false);
								}
							}
							myLvAdapter.notifyDataSetChanged();
							tempList.clear();
						}else {
							tip_tv.setVisibility(View.VISIBLE);
						}
					}else {
						Toast.makeText(TripTogetherApplication.getInstance(), json.getString("MsgText"), Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On a network failure, only the toast appears and the lists stay as they were.
				Toast.makeText(RecordSearchActivity.this, "网络不可用", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	
	/**
	 * 游记收藏取消收藏
	 * @param account 用户账号
	 * @param travelNoteId 游记ID
	 * @param status 1收藏0取消收藏
	 */
	public void favoriteTravelNote(String account,String travelNoteId,final String status,final Record rd){
		// The TreeMap sorts the keys as account, status, travelNoteId.
		// Methodstatic.generateParamStr turns them into a string that is both sent in the URL and
		// signed.
		HttpUtils httpUtils=new HttpUtils();
		TreeMap<String, Object> map=new TreeMap<String, Object>();
		map.put("account",account);
		map.put("status", status);
		map.put("travelNoteId", travelNoteId);
		String params=Methodstatic.generateParamStr(map);
		String url="http://api.travel.example:8080/yms/travelnoteapi.i?m=favoriteTravelNote&"+params+"&signature="+Methodstatic.getHmacSHA1(params, "SIGNATURE_KEY_PLACEHOLDER");
		Log.i("favoriteTravelNote--->", url);
		httpUtils.send(HttpRequest.HttpMethod.GET, url,new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i("favoriteTravelNote===", responseInfo.result);
				
				try {
					JSONObject jsonObject=new JSONObject(responseInfo.result);
					// The caller flips the local favorite flag before this request is sent. Here,
					// a non-success reply only shows the server's MsgText.
					if (!jsonObject.getString("MsgCode").equals("000000")) {
						Toast.makeText(TripTogetherApplication.getInstance(), jsonObject.getString("MsgText"), Toast.LENGTH_SHORT).show();
					}
					
				} catch (Exception e) {
				}
				
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}
	
	/**
	 * MyLvAdapter is a non-static inner class, so it reads the activity's collectList and account
	 * and calls favoriteTravelNote directly.
	 */
	public class MyLvAdapter extends BaseAdapter{
		Context context;
		List<Record> lists;
		LayoutInflater inflater;
		ImageLoader loader;
		DisplayImageOptions options;

		public MyLvAdapter( Context context,
				List<Record> lists) {
			super();
			this.context = context;
			this.lists = lists;
			inflater=LayoutInflater.from(context);
			loader=Methodstatic.getImageLoader();
		}

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in the view's tag, which avoids repeating
			// the findViewById lookups.
			if(convertView==null){
				holder=new ViewHolder();
				convertView=inflater.inflate(R.layout.read_lv_item, null);
				holder.iv=(ImageView)convertView.findViewById(R.id.item_img);
				holder.collect=(ImageView)convertView.findViewById(R.id.collect);
				holder.name_textview = (TextView) convertView.findViewById(R.id.name_textview);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.location = (TextView) convertView.findViewById(R.id.location);
				holder.textView2 = (TextView) convertView.findViewById(R.id.textView2);
				holder.item_rela = (RelativeLayout) convertView.findViewById(R.id.item_rela);
				holder.usericon = (ImageView) convertView.findViewById(R.id.usericon);
				convertView.setTag(holder);
			}else {
				holder=(ViewHolder) convertView.getTag();
			}
			// This lookup requires collectList to be at least as long as lists, which loadRecord
			// keeps true by filling both together.
			if (collectList.get(position)) {
				holder.collect.setBackgroundResource(R.drawable.collected_head);
			}else {
				holder.collect.setBackgroundResource(R.drawable.collect_checkbox);
			}
			// The row position is written into each clickable view's tag on every bind. A recycled
			// view would otherwise still carry the position of the row it last showed.
			holder.collect.setTag(position);
			holder.iv.setTag(position);
			holder.item_rela.setTag(position);
			holder.name_textview.setTag(position);
			
			holder.collect.setOnClickListener(new OnClick());
			holder.iv.setOnClickListener(new OnClick());
			holder.item_rela.setOnClickListener(new OnClick());
			holder.name_textview.setOnClickListener(new OnClick());
			// Images are requested only when a path is present; the relative path is joined to the
			// server's base URL.
			if (!TextUtils.isEmpty(lists.get(position).getCoverPic())) {
				loader.displayImage("http://api.travel.example/yms/" + lists.get(position).getCoverPic(), holder.iv);
			}
			if (!TextUtils.isEmpty(lists.get(position).getHeaderImg())) {
				 options = Methodstatic.getOptions(holder.usericon.getLayoutParams().width/2);
				loader.displayImage("http://api.travel.example/yms/" + lists.get(position).getHeaderImg(), holder.usericon,options);
			}
			
			holder.name_textview.setText(lists.get(position).getTitle());
			holder.location.setText(lists.get(position).getTravelCity());
			// The view count is shown followed by the label "浏览量" (views).
			holder.textView2.setText(lists.get(position).getViewTotal() + " 浏览量");
			return convertView;
		}
		
		/**
		 * OnClick recovers the row from the view's position tag. It then either toggles the
		 * favorite or opens the detail page, depending on which view was tapped.
		 */
		class OnClick implements View.OnClickListener{

			@Override
			public void onClick(View v) {
				int id=v.getId();
				Intent intent = new Intent(RecordSearchActivity.this, ReadDetailActivity.class);
				int position = (Integer) v.getTag();
				
				switch (id) {
				//收藏/取消收藏
				case R.id.collect:
					// The tap toggles the flag. For example, false becomes true and "1" is sent to
					// the server; true becomes false and "0" is sent. The record's isFav value is
					// updated to match.
					if (!collectList.get(position)) {
						collectList.set(position, true);
						lists.get(position).setIsFav("1");
						favoriteTravelNote(account, lists.get(position).getId(), "1", lists.get(position));
					}else {
						
						collectList.set(position, false);
						lists.get(position).setIsFav("0");
						
						favoriteTravelNote(account, lists.get(position).getId(), "0", lists.get(position));
					}
					
					// The adapter is refreshed so the heart icon changes right away, before the
					// server replies.
					myLvAdapter.notifyDataSetChanged();
					break;
				//跳转游记详情页
				case R.id.name_textview:
					intent.putExtra("travelId", lists.get(position).getId());
					startActivity(intent);
					break;
				case R.id.item_img:
					intent.putExtra("travelId", lists.get(position).getId());
					startActivity(intent);
					break;
				case R.id.item_rela:
					intent.putExtra("travelId", lists.get(position).getId());
					startActivity(intent);
					break;
				default:
					break;
				}
			}
			
		}
		
		/**
		 * ViewHolder caches the row's child views and is stored in the row's tag when the row is
		 * first inflated.
		 */
		public class ViewHolder {
        	ImageView iv;
        	ImageView collect;
        	TextView name_textview;
        	TextView name;
        	TextView location;
        	TextView textView2;
        	ImageView usericon;
        	RelativeLayout item_rela;
		}
		
	}
	
}
