/*
 * Shows a paged list of Hotel items for one city, category and second category taken from the
 * launching intent, fetched ten at a time from a signed GET endpoint. onCreate reads the intent
 * extras and the stored user's account, binds list to the adapter and requests the first page.
 * Each pull from the end of the list raises startIndex by num and requests the next page. loadData
 * appends parsed results to list through tempList, and on a rejected or failed response moves
 * startIndex back so that page is asked for again. Tapping a row opens DetailsActivity for that
 * hotel.
 */
package com.lx.triptogether;

import adapter.LocalHotlListAdpter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.CityModel;
import bean.Hotel;
import bean.UserBean;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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
 * 附近列表
 */
public class NearListActivity extends Activity implements View.OnClickListener {
	PullToRefreshListView listView;
	TextView title_tv;
	Button titleback_btn;
	TextView back_tv;
	RelativeLayout back_layout;
	LocalHotlListAdpter adpter;
	/**
	 * num is both the page size sent to the server and the amount startIndex moves per pull;
	 * startIndex is the offset of the most recently requested page.
	 */
	private int num = 10;
	private int startIndex = 0;
	private String account = "";
	private CityModel city;
	private UserBean user;
	private String category = "";
	private String secondCategory = "";
	/**
	 * step is sent only to the getMerchantNear endpoint; the "001" branch of loadData leaves it
	 * out of the query.
	 */
	private int step = 2;
	String title = "";
	private String TAG = "NearListActivity";
	/**
	 * list backs the adapter and the item clicks and only ever grows; tempList collects one
	 * response's items and is emptied once they are copied into list.
	 */
	List<Hotel> list = new ArrayList<Hotel>();
	List<Hotel> tempList = new ArrayList<Hotel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearlist_layout);
		listView = (PullToRefreshListView) findViewById(R.id.nearlistview);

		title_tv = (TextView) findViewById(R.id.title_tv);
		titleback_btn = (Button) findViewById(R.id.titleback_btn);
		back_tv = (TextView) findViewById(R.id.back_tv);
		back_layout = (RelativeLayout) findViewById(R.id.back_layout);
		back_layout.setClickable(true);
		back_layout.setOnClickListener(this);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Each pull from the end asks for the next page. With num at 10, the first pull
				// sends startIndex=10 and the second sends 20; a page that failed is asked for again.
				startIndex = startIndex + num;
				loadData(account, city.getCityCode(), category, secondCategory, step, startIndex, num);
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView.onRefreshComplete();
					}
				}, 1000);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(NearListActivity.this, DetailsActivity.class);
				// The code treats position as one ahead of the list index, so a tap at position 1
				// opens list.get(0).
				intent.putExtra("id", list.get(position - 1).getId());
				intent.putExtra("category", list.get(position - 1).getFirstCategoryCode().toLowerCase());
				intent.putExtra("name", list.get(position - 1).getName());
				startActivity(intent);
			}
		});

		titleback_btn.setOnClickListener(this);
		back_tv.setOnClickListener(this);

		// With no stored user, account stays "" and that empty value is still sent and signed.
		user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
		if(user != null){
			account = user.getAccount();
		}
		// city and secondCategory must be present in the intent, since city.getCityCode() is read
		// below and secondCategory is compared in loadData.
		city = (CityModel) getIntent().getSerializableExtra("city");
		category = getIntent().getStringExtra("category");
		secondCategory = getIntent().getStringExtra("secondCategory");
		title = getIntent().getStringExtra("title");
		title_tv.setText(title);
		adpter = new LocalHotlListAdpter(this, list, account, category, city.getCityCode());
		listView.setAdapter(adpter);
		loadData(account, city.getCityCode(), category, secondCategory, step, startIndex, num);
	}

	
	/**
	 * 加载数据
	 * @param account
	 * @param cityCode
	 * @param category
	 * @param secondCategory
	 * @param step 
	 * @param startIndex
	 * @param num
	 */
	public void loadData(final String account, final String cityCode, final String category, final String secondCategory,
						 final int step, final int startIndex, final int num) {
		StringBuilder url = new StringBuilder();
		// The TreeMap keeps keys in alphabetical order, so the query string and the signed text
		// always list parameters in the same order.
		Map<String, String> map = new TreeMap<String, String>(new Comparator<String>() {
			public int compare(String obj1, String obj2) {
				return obj1.compareTo(obj2);
			}
		});
		// The code "001" selects the newest-merchant endpoint, which takes no step or
		// secondCategory; any other code uses the nearby endpoint with both.
		if (secondCategory.equals("001")) {
			map.put("account", account);
			map.put("category", category);
			map.put("cityCode", cityCode);
			map.put("num", String.valueOf(num));
			map.put("startIndex", String.valueOf(startIndex));
			url.append("http://merchant.example:8080/yms/merchantapi.i?m=getMerchantNewest");
		} else {
			map.put("account", account);
			map.put("category", category);
			map.put("cityCode", cityCode);
			map.put("num", String.valueOf(num));
			map.put("secondCategory", secondCategory);
			map.put("startIndex", String.valueOf(startIndex));
			map.put("step", String.valueOf(step));
			url.append("http://merchant.example:8080/yms/merchantapi.i?m=getMerchantNear");
		}
		// Builds key=value& pairs, e.g.
		// "account=a&category=hotel&cityCode=c1&num=10&startIndex=0&" for the "001" branch.
		StringBuilder sb = new StringBuilder();
		Set<String> keySet = map.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			sb.append(key).append("=").append(map.get(key)).append("&");
		}
		Log.i(TAG, "sb=====" + sb.toString());
		// The signature covers sb without its trailing '&', while the URL carries sb with it, so
		// "signature=" follows directly as the last parameter.
		url.append("&" + sb.toString() + "signature=" + Methodstatic.getHmacSHA1(
				sb.toString().substring(0, sb.length() - 1), "YOUR_HMAC_KEY"));
		Log.i(TAG, "url=====" + url);



		HttpUtils httpUtils = new HttpUtils();

		httpUtils.send(HttpRequest.HttpMethod.GET, url.toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(TAG, "responseInfo=====" + responseInfo.result);
				try {
					JSONObject json = new JSONObject(responseInfo.result);


					// "000000" marks success, and MsgData then holds an array of items, each
					// deserialized into a Hotel by Gson; null results are skipped.
					if (json.getString("MsgCode").equals("000000")) {
						Gson gson = new Gson();
						JSONArray array = json.getJSONArray("MsgData");
						for (int i = 0; i < array.length(); i++) {
							Hotel hotel = gson.fromJson(array.getString(i), Hotel.class);
							if (hotel != null) {
								tempList.add(hotel);
							}
						}
						list.addAll(tempList);
						adpter.notifyDataSetChanged();
						listView.onRefreshComplete();
						tempList.clear();


					} else {
						// Rollback uses the final startIndex parameter of this request, not the
						// field: a rejected request for 20 sets the field to 10, so the next pull
						// sends 20 again. A rejected first load at 0 leaves -10, so the next pull
						// sends 0.
						NearListActivity.this.startIndex = startIndex - num;
						Toast.makeText(TripTogetherApplication.getInstance(), json.getString("MsgText"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {

				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A transport failure rolls back the same way but shows no message.
				NearListActivity.this.startIndex = startIndex - num;
			}
		});

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// All three back controls close the screen.
		case R.id.back_layout:
		case R.id.titleback_btn:
			finish();
			break;
		case R.id.back_tv:
			finish();
			break;
		default:
			break;
		}
	}
}
