/*
 * Loads the hot destinations from a signed GET request, shows them in a grid and opens the next
 * screen for a tapped city. initData builds the request. A successful response is stored in a disk
 * cache keyed by the request URL, together with the day it was saved, and is then parsed by
 * parseInfo into list_city and a new adapter. When the request fails, the cached response, if any,
 * is parsed instead. Tapping a cell picks the next activity from the length of that destination's
 * code.
 */
package com.lx.triptogether;

import adapter.HotDesGvAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.HotCity;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CacheUtil;
import utils.Methodstatic;
import utils.SharedPreferencesUtils;

public class LocalHotelActivity extends Activity implements View.OnClickListener ,AdapterView.OnItemClickListener {
    //activity_localhotel_layout
    TextView title_tv,backTV;
    Button backBtn;
    GridView localhotel_list;
    ArrayList<HotCity> list_city = new ArrayList<>();
    HotDesGvAdapter hotGvAdapter;
    /**
     * Holds the full request URL, which both callbacks use as the cache key.
     */
    private String hotDes_url = "";
    CacheUtil cacheUtil = new CacheUtil();
    RelativeLayout back_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localhotel_layout);
        title_tv = (TextView) findViewById(R.id.title_tv);
        title_tv.setText("热门目的地");
        backBtn = (Button) findViewById(R.id.titleback_btn);
        backTV = (TextView) findViewById(R.id.back_tv);
        backBtn.setOnClickListener(this);
        backTV.setOnClickListener(this);
        localhotel_list = (GridView) findViewById(R.id.localhotel_list);
        localhotel_list.setOnItemClickListener(this);
        back_layout=(RelativeLayout)findViewById(R.id.back_layout);
        back_layout.setClickable(true);
        back_layout.setOnClickListener(this);
        initData();
    }

    private void initData() {
        // A TreeMap keeps the parameter keys sorted, so generateParamStr gets them in the same
        // order on every call, and the signature is computed over the exact parameter string that
        // is put into the URL.
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("appVersion", SharedPreferencesUtils.getHadVersion(LocalHotelActivity.this));
        params.put("clientType", "android");
        String newParams = Methodstatic.generateParamStr(params);
        String signature = Methodstatic.getHmacSHA1(newParams, "YOUR_HMAC_KEY");
        String hotCity_url = "http://service.example:8080/yms/cityapi.i?m=queryHotCity&";
        String url = hotCity_url + newParams + "&signature=" + signature;
        hotDes_url = url;

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                // Both cache entries are read before parsing so the code can decide whether to
                // overwrite them.
                String dataString = cacheUtil.getCache(TripTogetherApplication.getInstance(), "hotdes", hotDes_url, 5L);
                String time_urlStr = cacheUtil.getCache(TripTogetherApplication.getInstance(), "url_time", hotDes_url, 5L);
                // The saved time is the calendar day only, in yyyy-MM-dd form, and it is what
                // updateCache later receives back as time_urlStr.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    JSONObject jo = new JSONObject(result);
                    // Only MsgCode 000000 with a non-null, non-empty MsgData array is cached and
                    // shown. Any other code shows MsgText in a toast, and malformed JSON is only
                    // printed.
                    if (jo.getString("MsgCode").equals("000000")) {
                        if (!jo.isNull("MsgData")) {
                            JSONArray ja = jo.getJSONArray("MsgData");
                            if (ja.length() > 0) {
                                //缓存为空或已过期时重新保存，过期的旧缓存先删除
                                if (TextUtils.isEmpty(dataString) || TextUtils.isEmpty(time_urlStr) || cacheUtil.updateCache(time_urlStr)) {
                                    if (cacheUtil.updateCache(time_urlStr) && !TextUtils.isEmpty(dataString)) {
                                        cacheUtil.removeCache(TripTogetherApplication.getInstance(), "hotdes", hotDes_url, 5L);
                                        cacheUtil.removeCache(TripTogetherApplication.getInstance(), "url_time", hotDes_url, 5L);
                                    }
                                    cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(), "hotdes", hotDes_url, result, 5L);
                                    cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(), "url_time", hotDes_url, sdf.format(new Date()), 5L);
                                }
                                // The fresh response is parsed whether or not the cache was
                                // rewritten.
                                parseInfo(result, "hot");
                            }
                        }
                    } else {
                        Toast.makeText(LocalHotelActivity.this, jo.getString("MsgText"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // When the request fails, the cached response is shown, or nothing when no cache
                // exists, with no message to the user.
                String dataString = cacheUtil.getCache(TripTogetherApplication.getInstance(), "hotdes", hotDes_url, 5L);
                if (!TextUtils.isEmpty(dataString)) {
                    parseInfo(dataString, "hot");
                }
            }
        });
    }
    /**
     * Gson turns each MsgData element into a HotCity, which is appended to list_city. A JSON error
     * stops the loop, but the adapter is still created over the cities parsed so far and attached
     * to the grid.
     */
    private void parseInfo(String str,String parent) {
        try {
            HotCity hotCity = null;
            JSONObject jo = new JSONObject(str);
            JSONArray ja = jo.getJSONArray("MsgData");
            Gson gson = new Gson();
            for (int i = 0; i < ja.length(); i++) {
                hotCity = gson.fromJson(ja.getString(i), HotCity.class);
                list_city.add(hotCity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        hotGvAdapter = new HotDesGvAdapter(LocalHotelActivity.this, list_city,1);
        localhotel_list.setAdapter(hotGvAdapter);
        hotGvAdapter.notifyDataSetChanged();

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_tv:
            case R.id.back_layout:
                finish();
            case R.id.titleback_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A two-character code opens CountryPlaceActivity with that code. Any other length opens
        // HotelListActivity as if from the home screen (type 0), with the category name 酒店, which
        // HotelListActivity maps to the code hotel, plus the city name and code.
        HotCity hotCity = list_city.get(position);
        if(hotCity.getcCode().length()==2){
            Intent intent = new Intent().setClass(LocalHotelActivity.this, CountryPlaceActivity.class);
            intent.putExtra("cityCode", hotCity.getcCode());
            startActivity(intent);
        }else {
            Intent intent = new Intent().setClass(LocalHotelActivity.this, HotelListActivity.class);
            intent.putExtra("type", 0);//0首页1城市选择
            intent.putExtra("flag", "酒店");
            intent.putExtra("city", hotCity.getcName());
            intent.putExtra("cityCode", hotCity.getcCode());
            startActivity(intent);
        }
    }
}
