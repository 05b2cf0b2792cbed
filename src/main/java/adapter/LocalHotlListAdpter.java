/*
 * Adapts a shared list of Hotel entries into a ListView whose first row can be a search box, and
 * fills that list from three server calls. The calls are the newest merchants (paged), a merchant
 * ranking, and a name search. Requests go out through xUtils HttpUtils, and replies are JSON
 * parsed with org.json and Gson. Successful newest and ranking replies are also written to a disk
 * cache keyed by request URL, which is read back when the network fails or returns nothing usable.
 * setType must be called first, because it supplies the Handler. Every finished load posts what=0
 * to that Handler, and a search posts what=1 before it starts.
 */
package adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import bean.Hotel;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lx.triptogether.R;
import com.lx.triptogether.TripTogetherApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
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

public class LocalHotlListAdpter extends BaseAdapter{
	
	Context context;
	LayoutInflater inflater;
	/**
	 * The caller's own list, stored by reference; every request clears or appends to it in place,
	 * so the caller sees the same contents the adapter draws.
	 */
	List<Hotel> lists;
	/**
	 * Staging list for search results, so the visible list is only replaced once the whole reply
	 * has parsed.
	 */
	List<Hotel> tempList=new ArrayList<Hotel>();
	/**
	 * Holds the text typed in the search box across rebinds, since the header row's EditText can
	 * be recycled or re-inflated.
	 */
	String searchText="";
	String account="";
	String cityCode="";
	String category="";
	String TAG="LocalHotlListAdpter";
	/**
	 * True after a non-empty search; setType then skips type-2 loads so paging does not append
	 * newest items under search results.
	 */
	boolean isSearch=false;
	/**
	 * Assigned only in setType; every callback and the search icon send messages through it, so it
	 * must be set before any of them run.
	 */
	Handler handler;
	CacheUtil cacheUtil=new CacheUtil();
	/**
	 * URL of the latest newest request; the callbacks read this field when the reply arrives, so
	 * they use the URL of the most recent call as the cache key.
	 */
	String newst_url="";
	String ranking_url="";
	
	/**
	 * Parallel to mrImgId by index: a hotel without a cover picture gets the default image at the
	 * index whose name equals its first category name.
	 */
	String [] catagorys={"酒店","美食","景点","购物"};
	int[] mrImgId={R.mipmap.mrhotel,R.mipmap.mrfood,R.mipmap.mrsign,R.mipmap.mrshop};
	ImageLoader loader;
	DisplayImageOptions options;
	int index;
	/**
	 * Set whenever getView binds the search row; finalSearchHolder keeps that same holder for the
	 * click listener and the network callbacks, which show or hide its tip text.
	 */
	SearchHolder searchHolder=null;
	SearchHolder finalSearchHolder;
	/**
	 * Keeps the caller's list, account, category and city code for later requests, and takes the
	 * shared image loader and display options from Methodstatic.
	 */
	public LocalHotlListAdpter (Context context, List<Hotel> lists,String account,String category,String cityCode) {

		this.context = context;
		this.lists=lists;
		loader=	Methodstatic.getImageLoader();
		options=Methodstatic.getOptions(0);
		this.account=account;
		this.category=category;
		this.cityCode=cityCode;
		inflater = LayoutInflater.from(context);

	}
	
	@Override
	public int getItemViewType(int position) {
		// Any entry with an empty or null name is drawn as the search row (type 0); the loaders
		// insert an empty Hotel at the front for exactly this purpose.
		return TextUtils.isEmpty(lists.get(position).getName())?0:1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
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
		return position;
	}

	/**
	 * Binds one of two row layouts chosen by getItemViewType, reusing convertView through the
	 * holder stored in its tag. For the search row it restores the typed text and wires the search
	 * icon; for a hotel row it fills rating, picture, category, price, name and address. The two
	 * view types keep recycled views from being bound with the wrong holder class.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type =getItemViewType(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			
			if (type==0) {
				searchHolder=new SearchHolder();
				convertView=inflater.inflate(R.layout.search_list_item, null);
				searchHolder.search_icon=(ImageView) convertView.findViewById(R.id.search_icon);
				searchHolder.search_edit=(EditText) convertView.findViewById(R.id.search_edit);
				searchHolder.tip_tv=(TextView) convertView.findViewById(R.id.tip_tv);

				convertView.setTag(searchHolder);
			}else{
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.hotel_lv_item, parent, false);
		    viewHolder.location_tv = (TextView) convertView.findViewById(R.id.location);
			viewHolder.name_tv = (TextView) convertView.findViewById(R.id.hotelname_tv);
			viewHolder.pic = (ImageView) convertView.findViewById(R.id.pic);
			viewHolder.price_tv = (TextView) convertView.findViewById(R.id.pinglunnum_tv);
			viewHolder.star = (RatingBar) convertView.findViewById(R.id.item_ratingbar1);
			viewHolder.type_tv = (TextView) convertView.findViewById(R.id.type);
			convertView.setTag(viewHolder);
			}
		} else {
			if (type==0) {
				searchHolder=(SearchHolder) convertView.getTag();
			}else{
			    viewHolder = (ViewHolder) convertView.getTag();
				
			}

		}
		// The shared index field is overwritten with the row being bound; the touch listener below
		// sets it again when the box is touched.
		index=position;
		if (type==0) {
			
		// index was just set to position, so the search box keeps focus on every redraw
		if(index!=-1&&index==position){
			searchHolder.search_edit.requestFocus();
		}

		searchHolder.search_edit.setOnTouchListener(new View.OnTouchListener(){   
            public boolean onTouch(View v, MotionEvent event) {   
				index=position;
                return false;   
            }   
        });  
		
		// Copies every edit into searchText, so the text can be restored after
		// notifyDataSetChanged rebinds this row.
		searchHolder.search_edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// remember the typed text so it survives redraws of the header row
				if (s!=null) {
					searchText=s.toString();
				}
				
			}
		});
		// Setting the text also fires the watcher just added, so searchText ends up equal to what
		// the box now shows.
		searchHolder.search_edit.setText(searchText);
		searchText=searchHolder.search_edit.getText().toString();
		finalSearchHolder=searchHolder;
		
		// Shows the tip when the list holds at most the search row itself, that is when there are
		// no results.
		if ( lists.size()<=1) {
			finalSearchHolder.tip_tv.setVisibility(View.VISIBLE);
		}
		// Tapping the icon empties the list and redraws before loading. An empty box reloads the
		// first page of newest items (start 0, 10 items); any other text marks search mode, sends
		// what=1, and posts the query.
		searchHolder.search_icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchHolder.search_edit.clearFocus();
				
				lists.clear();
				notifyDataSetChanged();
				finalSearchHolder.tip_tv.setVisibility(View.GONE);
				
				if(TextUtils.isEmpty(finalSearchHolder.search_edit.getText().toString())){
					isSearch=false;
					 getMerchantNewest(account, category, 0, 10, cityCode);
				}else{
					isSearch=true;
					Message msg=handler.obtainMessage();
					msg.what=1;
					handler.sendMessage(msg);
					 searchData(account, cityCode, category, finalSearchHolder.search_edit.getText().toString());
				}
				notifyDataSetChanged();
			}
		});
		
		}else{
			// Hotel rows reuse the same holder, so every field is set or reset on each branch;
			// otherwise a recycled row would keep the previous hotel's image, price or address.
			Hotel hotel=lists.get(position);
			// avgLevel must be a numeric string; Float.parseFloat throws on null or non-numeric
			// text.
			viewHolder.star.setRating(Float.parseFloat(hotel.getAvgLevel()));
			// The image is cleared first so that when no category matches, the row shows nothing
			// rather than the previous row's picture.
			if (TextUtils.isEmpty(hotel.getCoverPic())) {
				viewHolder.pic.setImageDrawable(null);
				for (int i = 0; i < catagorys.length; i++) {
					if (catagorys[i].equals(hotel.getFirstCategoryName())) {
						viewHolder.pic.setImageResource(mrImgId[i]);
					}
				}
			}else{
				// The stored cover picture is only a file name, and the image server path is
				// prefixed to it before loading.
				loader.displayImage("http://image.tripserver.example/yiqiyou/"+hotel.getCoverPic(), viewHolder.pic, options);
			}
			viewHolder.type_tv.setText(hotel.getSecondCategoryName());
			// A price of "" or "0" hides the price view entirely; any other value is shown with a
			// suffix appended.
			if (TextUtils.isEmpty(hotel.getPrice())||hotel.getPrice().equals("0")) {
				viewHolder.price_tv.setVisibility(View.GONE);
			}else{
				viewHolder.price_tv.setVisibility(View.VISIBLE);
				viewHolder.price_tv.setText(hotel.getPrice()+"/人");
			}
			viewHolder.name_tv.setText(hotel.getName());
			
			if (!TextUtils.isEmpty(hotel.getAddress())) {
				viewHolder.location_tv.setText(hotel.getAddress());
			}else{
				viewHolder.location_tv.setText("");
			}
		}

		return convertView;
	}
	
	/**
	 * Views of the search row, cached in the row's tag like ViewHolder.
	 */
	class SearchHolder{
		EditText search_edit;
		ImageView search_icon;
		TextView tip_tv;
	}
	
	/**
	 * Posts a name search as a form body. On MsgCode "000000" with a null MsgData it shows the tip
	 * and adds back the empty search-row entry (the icon tap had cleared the list). Otherwise it
	 * rebuilds the list as the search row followed by the parsed hotels. Any other code shows the
	 * server's MsgText. Any parse exception is caught and nothing further happens, not even the
	 * what=0 message.
	 */
	public void searchData(String account,String cityCode,String category,String name){
		// The signature is computed over the raw name from this TreeMap, whose keys come out in
		// sorted order, while the body carries the encoded name.
		TreeMap<String, Object> map=new TreeMap<String, Object>();
		map.put("account", account);
		map.put("cityCode", cityCode);
		map.put("category", category);
		map.put("lng","");
		map.put("lat","");
		map.put("name",name );
		String paramStr=Methodstatic.generateParamStr(map);
		String url="http://tour.tripserver.example:8080/yms/merchantapi.i?m=searchMerchant";
		Log.i(TAG,"url====="+url);
		HttpUtils httpUtils=new HttpUtils();
		String encodedName=null;
		RequestParams params = new RequestParams("ISO8859-1");
		// Only names that Methodstatic.iFChinese accepts go through Methodstatic.utf8; if that
		// throws, encodedName stays null and is still sent.
		if (Methodstatic.iFChinese(name)) {
			try {
				encodedName=Methodstatic.utf8(name);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else{
			encodedName=name;
		}
		params.addBodyParameter("account", account);
		params.addBodyParameter("category", category);
		params.addBodyParameter("cityCode", cityCode);
		params.addBodyParameter("lng","");
		params.addBodyParameter("lat","");
		params.addBodyParameter("name",encodedName);
		params.addBodyParameter("signature", Methodstatic.getHmacSHA(paramStr, "YOUR_HMAC_KEY"));
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params,new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(TAG, "responseInfo======"+responseInfo.result);
				
				try {
					JSONObject json=new JSONObject(responseInfo.result);
					
					String MsgCode=json.getString("MsgCode");

					if (MsgCode.equals("000000")) {
						Gson gson=new Gson();
						if (json.getString("MsgData")==null||json.getString("MsgData").equals("null")) {
							finalSearchHolder.tip_tv.setVisibility(View.VISIBLE);
							lists.add(new Hotel());
							notifyDataSetChanged();
						}else{
							// tempList is cleared before and after use, so leftovers from an
							// earlier reply can never be merged in.
							tempList.clear();
							JSONArray array=json.getJSONArray("MsgData");
							
							for (int i = 0; i < array.length(); i++) {
								Hotel hotel=gson.fromJson(array.getString(i),Hotel.class);
								if (hotel!=null) {
									tempList.add(hotel);
								}
								
							}
							
							lists.clear();
							lists.add(new Hotel());
							lists.addAll(tempList);
							notifyDataSetChanged();
							tempList.clear();
							
						}
						
						Message msg=handler.obtainMessage();
						msg.what=0;
						handler.sendMessage(msg);
					}else{
						Toast.makeText(context,json.getString("MsgText"),Toast.LENGTH_SHORT).show();
					}
					
				} catch (Exception e) {
				}
				
			}

			@Override
			public void onFailure(HttpException e, String s) {
				
				Message msg=handler.obtainMessage();
				msg.what=0;
				handler.sendMessage(msg);
				Toast.makeText(context,"网络不可用",Toast.LENGTH_SHORT).show();
			}
		});
		
	}

	/**
	 * Loads one page of newest merchants with a signed GET. On success with a non-empty array it
	 * refreshes the cache when needed. With startIndex 0 it adds the search-row entry first, then
	 * appends the hotels and sends what=0. For example, setType(1, 10, ...) fetches items 10 to 19
	 * and appends them after the ones already shown. An empty array, a non-success code, or a
	 * network failure falls back to the cached body for the same URL when one exists.
	 */
	public void getMerchantNewest(String account,String category,int startIndex ,int num,String cityCode){
		TreeMap<String, Object> map=new TreeMap<String, Object>();
		map.put("account", account);
		map.put("category", category);
		map.put("cityCode", cityCode);
		map.put("num", num);
		map.put("startIndex",startIndex );
		String paramStr=Methodstatic.generateParamStr(map);
		String url="http://tour.tripserver.example:8080/yms/merchantapi.i?m=getMerchantNewest&"+paramStr+"&signature="+
				Methodstatic.getHmacSHA1(paramStr, "YOUR_HMAC_KEY");
		Log.i(TAG,"url====="+url);
		this.newst_url=url;
		HttpUtils httpUtils=new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(TAG,"NewestResponseInfo"+responseInfo.result);
				String newestStr=cacheUtil.getCache(TripTogetherApplication.getInstance(), "merchant", newst_url, 5L);
				String date=cacheUtil.getCache(TripTogetherApplication.getInstance(), "url_time", newst_url, 5L);
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
				try {
					JSONObject json=new JSONObject(responseInfo.result);
					
					String MsgCode=json.getString("MsgCode");

					if (MsgCode.equals("000000")) {
						Gson gson=new Gson();
						// MsgData missing or the literal "null" means no data: the handler gets
						// what=0 and a toast is shown, and the list is left unchanged.
						if (!json.has("MsgData")||json.getString("MsgData").equals("null")) {

							Message msg=handler.obtainMessage();
							msg.what=0;
							handler.sendMessage(msg);
							Toast.makeText(context,"暂无数据",Toast.LENGTH_SHORT).show();
						}else{
							JSONArray array=json.getJSONArray("MsgData");
							if (array.length()>0) {
								// The cached body and date are rewritten when either is missing or
								// when updateCache(date) returns true. In the last case both old
								// entries are removed first if a body was cached. The date is
								// stored as yyyy-MM-dd.
								if (TextUtils.isEmpty(newestStr)||TextUtils.isEmpty(date)||cacheUtil.updateCache(date)) {
									if (cacheUtil.updateCache(date)&&!TextUtils.isEmpty(newestStr)) {
										cacheUtil.removeCache(TripTogetherApplication.getInstance(), "merchant", newst_url ,5L);
										cacheUtil.removeCache(TripTogetherApplication.getInstance(), "url_time",newst_url ,5L);
									}
									cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(), "merchant", newst_url, responseInfo.result, 5L);
									cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(), "url_time", newst_url, sdf.format((new Date())), 5L);
								}
								
								if (startIndex==0) {
									lists.add(new Hotel());
								}
								for (int i = 0; i < array.length(); i++) {
									Hotel hotel=gson.fromJson(array.getString(i),Hotel.class);
									if (hotel!=null) {
										lists.add(hotel);
									}
								}

								notifyDataSetChanged();
								Message msg=handler.obtainMessage();
								msg.what=0;
								handler.sendMessage(msg);
								finalSearchHolder.tip_tv.setVisibility(View.GONE);
							}else{
								// An empty array leaves the list untouched unless a cached body
								// exists, which is then replayed via getNewestCache.
								if (!TextUtils.isEmpty(newestStr)) {
									if (startIndex==0) {
										lists.add(new Hotel());
									}
									getNewestCache(newestStr);
								}
							}
							
						}
						
					}else{
						if (!TextUtils.isEmpty(newestStr)) {
							if (startIndex==0) {
								lists.add(new Hotel());
							}
							getNewestCache(newestStr);
							notifyDataSetChanged();
						}
						
					}
				} catch (Exception e) {
					Log.i("error", e.toString());
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
				// On failure the cache is replayed without adding the search-row entry; what=0 and
				// a toast are only sent when nothing is cached.
				String newestStr=cacheUtil.getCache(TripTogetherApplication.getInstance(), "merchant", newst_url, 5L);
				if (!TextUtils.isEmpty(newestStr)) {
					
					getNewestCache(newestStr);
				}else{
				Message msg=handler.obtainMessage();
				msg.what=0;
				handler.sendMessage(msg);
				Toast.makeText(context,"网络不可用",Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Replays a stored newest reply by appending its hotels to the current list without clearing
	 * it. Callers add the search-row entry beforehand when needed. Nothing is sent to the handler
	 * unless the body has MsgCode "000000" and a non-null MsgData.
	 */
	public void getNewestCache(String result){
		try {
					JSONObject json=new JSONObject(result);
					String MsgCode=json.getString("MsgCode");
					if (MsgCode.equals("000000")) {
						Gson gson=new Gson();
						if (json.has("MsgData")&&!json.getString("MsgData").equals("null")) {
							JSONArray array=json.getJSONArray("MsgData");
							for (int i = 0; i < array.length(); i++) {
								Hotel hotel=gson.fromJson(array.getString(i),Hotel.class);
								if (hotel!=null) {
									lists.add(hotel);
								}
							}
							notifyDataSetChanged();
							Message msg=handler.obtainMessage();
							msg.what=0;
							handler.sendMessage(msg);
						}
						
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
	}

	/**
	 * Loads a ranking with a signed GET; here MsgData is an object whose "items" array holds the
	 * hotels. A non-empty items array refreshes the cache under the same rules as the newest call,
	 * then goes to parseInfo. Code "103002" shows a toast and empties the list, and other codes
	 * fall back to the cached ranking. A success reply with missing or empty items sends only
	 * what=0 when MsgData is absent, otherwise nothing.
	 */
	public void getMerchantRanking(String account,String category,String cityCode,String rankingIssue){
		TreeMap<String, Object> map=new TreeMap<String, Object>();
		map.put("account", account);
		map.put("category", category);
		map.put("cityCode", cityCode);
		map.put("rankingIssue",rankingIssue);
		String paramStr=Methodstatic.generateParamStr(map);
		String url="http://tour.tripserver.example:8080/yms/merchantapi.i?m=getMerchantRanking&"+paramStr+"&signature="+
				Methodstatic.getHmacSHA1(paramStr, "YOUR_HMAC_KEY");
		this.ranking_url=url;
		Log.i(TAG,"url====="+url);
		HttpUtils httpUtils=new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, url,new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(TAG, "RankingResponseInfo---->"+responseInfo.result);
				String rankingStr=cacheUtil.getCache(TripTogetherApplication.getInstance(), "merchant", ranking_url, 5L);
				String date=cacheUtil.getCache(TripTogetherApplication.getInstance(), "url_time", ranking_url, 5L);
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
				try {
					JSONObject jsonobject=new JSONObject(responseInfo.result);
					String code=jsonobject.getString("MsgCode");
					if (code.equals("000000")) {
						if (!jsonobject.has("MsgData")||jsonobject.getString("MsgData").equals("null")) {
							Message msg=handler.obtainMessage();
							msg.what=0;
							handler.sendMessage(msg);
							Toast.makeText(context,"暂无数据",Toast.LENGTH_SHORT).show();
						}else{
						
						JSONObject json=jsonobject.getJSONObject("MsgData");
						if (!json.isNull("items")&&json.getJSONArray("items").length()>0) {
							if (TextUtils.isEmpty(rankingStr)||TextUtils.isEmpty(date)||cacheUtil.updateCache(date)) {
								if (cacheUtil.updateCache(date)&&!TextUtils.isEmpty(rankingStr)) {
									cacheUtil.removeCache(TripTogetherApplication.getInstance(), "merchant", ranking_url,5L);
									cacheUtil.removeCache(TripTogetherApplication.getInstance(), "url_time",ranking_url ,5L);
								}
								cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(), "merchant",ranking_url, responseInfo.result, 5L);
								cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(), "url_time",ranking_url, sdf.format((new Date())), 5L);
							}
						
							parseInfo(responseInfo.result);
						}
						}
					}else{
						if (code.equals("103002")) {
							Message msg=handler.obtainMessage();
							msg.what=0;
							handler.sendMessage(msg);
							Toast.makeText(context,"榜单未生成",Toast.LENGTH_SHORT).show();
							lists.clear();
							notifyDataSetChanged();
							
						}else{
							if (!TextUtils.isEmpty(rankingStr)) {
								parseInfo(rankingStr);
							}
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
				String rankingStr=cacheUtil.getCache(TripTogetherApplication.getInstance(), "merchant", ranking_url, 5L);
				if (!TextUtils.isEmpty(rankingStr)) {
					
					parseInfo(rankingStr);
				}else{
					Message msg=handler.obtainMessage();
					msg.what=0;
					handler.sendMessage(msg);
					Toast.makeText(context,"网络不可用",Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Replaces the whole list with the ranking items. No empty entry is added first, so a search
	 * row appears only if some item itself has a blank name. It then redraws and sends what=0; a
	 * JSON error leaves the list unchanged.
	 */
	private void parseInfo(String response) {
		try {
			JSONObject json=new JSONObject(response);
			JSONObject msgData=json.getJSONObject("MsgData");
			JSONArray jsonArray=msgData.getJSONArray("items");
			List<Hotel> hotelList=new ArrayList<Hotel>();
			for (int i = 0; i < jsonArray.length(); i++) {
				Gson gson=new Gson();
				Log.i(TAG,"jsonarray====="+jsonArray.getString(i));
				Hotel hotel=gson.fromJson(jsonArray.getString(i),Hotel.class);
				if (hotel!=null) {
					hotelList.add(hotel);
				}
				
			}
			lists.clear();
			lists.addAll(hotelList);
			Log.i("--------",lists.toString());
			notifyDataSetChanged();
			Message msg=handler.obtainMessage();
			msg.what=0;
			handler.sendMessage(msg);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Entry point that switches modes and must precede all loads, since it stores the Handler.
	 * Type 0 loads the ranking and leaves search mode. Any other type loads a page of newest
	 * items, clearing the list first when startIndex is 0. The exception is type 2 while a search
	 * is active, which loads nothing.
	 */
	public void setType(int type,int startIndex,String category,Handler handler){
		
		this.handler=handler;
		this.category=category;
		if (searchHolder!=null) {
			searchHolder.search_edit.clearFocus();
		}
		
		if (type==0) {
			
			this.getMerchantRanking(account, category,cityCode, "");
			
			isSearch=false;
			
		}
		 else if (!isSearch||type!=2) {
			if (startIndex==0) {
				lists.clear();
				notifyDataSetChanged();	
			}
			this.getMerchantNewest(account, category, startIndex, 10, cityCode);
			
			}

}
	
	/**
	 * Views of a hotel row, looked up once per inflated row and kept in its tag.
	 */
	public class ViewHolder {
		
		ImageView pic;
		RatingBar star;
		TextView name_tv,price_tv,type_tv,location_tv;
		
	}
}
