/*
 * Shows the signed-in user's favourites in one list, chosen by the "sort" extra: index 0 shows
 * cities, 1 to 4 show merchants (hotel, cate, view or shop), and 5 shows travel notes. onCreate
 * reads sort, then initUI, initPop and loaddata run in that order, because loaddata uses the views
 * and the account set up earlier. Merchant and note lists are fetched with signed GET requests.
 * The asynchronous callbacks fill the shared hotelList or recordList and then notify the adapter.
 * The header popup switches the merchant category in place. A failed merchant request falls back
 * to favourites stored in DBUtil.
 */
package com.lx.triptogether;

import adapter.HistoryLvAdapter;
import adapter.LocalHotlListAdpter;
import adapter.ReadLvAdapter;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bean.CityModel;
import bean.Hotel;
import bean.Record;
import bean.UserBean;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import dbUtils.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

public class CollectActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

    TextView type_tv,title_tv;
    RelativeLayout back_layout;
    Button search_iv;
    Button back_btn;
    TextView back_tv;
    ListView listView;
    /**
     * Stays empty when SharedPreferencesUtils has no stored user, and the requests are then sent
     * with an empty account.
     */
    String account = "";
    PopupWindow popupWindow;
    ReadLvAdapter recordAdapter;
    LocalHotlListAdpter hotlListAdpter;
    /**
     * Index into collect and the selector in loaddata. Valid values are 0 to 5, because initUI
     * reads collect[sort] and would throw for anything else.
     */
    int sort;
    UserBean user;
    private String TAG = "CollectActivity--->";
    /**
     * Header labels indexed by sort: city, hotel, food, sights, shopping, travel notes.
     */
    String[] collect = {"城市","酒店","美食","景点","购物","游记"};
    List<CityModel> cityList = new ArrayList<>();
    List<Record> recordList = new ArrayList<>();
    /**
     * Backs the merchant adapter and is also read by onItemClick by position, so it must stay in
     * step with what the list shows.
     */
    List<Hotel> hotelList = new ArrayList<>();
    /**
     * Server category key for the merchant list. It stays empty for sorts 0 and 5, so the first
     * popup choice made from sort 0 never equals it and always triggers a load.
     */
    String category = "";

    DBUtil dbUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);
        dbUtil = new DBUtil(TripTogetherApplication.getInstance());
        // Must be set before initUI, which uses it to pick the header label.
        sort = getIntent().getIntExtra("sort",0);
        initUI();
        initPop();
        loaddata(sort);

    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Binds the adapter that matches sort before any data arrives, so the async callbacks only
     * need to fill the list and call notifyDataSetChanged. An unknown sort leaves the list without
     * an adapter.
     */
    private void loaddata(int sort) {

        switch (sort){
            case 0:
                listView.setAdapter(new HistoryLvAdapter(this,cityList));
                break;
            case 1:
                category = "hotel";
                hotlListAdpter = new LocalHotlListAdpter(this,hotelList,account,category,"");
                listView.setAdapter(hotlListAdpter);
                loadMerchant(account,category);
                break;
            case 2:
                category = "cate";
                hotlListAdpter = new LocalHotlListAdpter(this,hotelList,account,category,"");
                listView.setAdapter(hotlListAdpter);
                loadMerchant(account,category);
                break;
            case 3:
                category = "view";
                hotlListAdpter = new LocalHotlListAdpter(this,hotelList,account,category,"");
                listView.setAdapter(hotlListAdpter);
                loadMerchant(account,category);
                break;
            case 4:
                category = "shop";
                hotlListAdpter = new LocalHotlListAdpter(this,hotelList,account,category,"");
                listView.setAdapter(hotlListAdpter);
                loadMerchant(account,category);
                break;
            case 5:
                // Hides the category selector for travel notes, so the popup cannot be opened and
                // switch this screen to merchants.
                search_iv.setVisibility(View.GONE);
                type_tv.setVisibility(View.GONE);
                recordAdapter = new ReadLvAdapter(this,recordList);
                listView.setAdapter(recordAdapter);
                loadRecord();
                break;
        }
    }

    private void initUI() {
        user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        if(user != null){
            account = user.getAccount();
        }

        type_tv = (TextView) findViewById(R.id.type_tv);
        title_tv = (TextView) findViewById(R.id.title_tv);
        search_iv = (Button) findViewById(R.id.search_iv);
        listView = (ListView) findViewById(R.id.listview);
        type_tv.setVisibility(View.VISIBLE);
        // Uses the field sort, which onCreate has already set from the intent.
        type_tv.setText(collect[sort]);
        type_tv.setOnClickListener(this);
        title_tv.setText("收藏");
        search_iv.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = search_iv.getLayoutParams();
        params.height = Methodstatic.dip2px(this,12);
        params.width = Methodstatic.dip2px(this,12);
        search_iv.setLayoutParams(params);
        search_iv.setBackgroundResource(R.mipmap.arrow_down);
        search_iv.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        back_btn = (Button) findViewById(R.id.titleback_btn);
        back_tv = (TextView) findViewById(R.id.back_tv);
        back_btn.setOnClickListener(this);
        back_tv.setClickable(true);
        back_tv.setOnClickListener(this);
        back_layout = (RelativeLayout) findViewById(R.id.back_layout);
        back_layout.setClickable(true);
        back_layout.setOnClickListener(this);


    }

    /**
     * Builds the category popup once. The four entries route to onClick, where each one switches
     * category.
     */
    public void initPop(){

        View view = LayoutInflater.from(this).inflate(R.layout.pop_category_layout,null);
        popupWindow = new PopupWindow(this);
        popupWindow.setContentView(view);

        TextView pop_hotel = (TextView) view.findViewById(R.id.pop_hotel);
        TextView pop_cate = (TextView) view.findViewById(R.id.pop_cate);
        TextView pop_view = (TextView) view.findViewById(R.id.pop_view);
        TextView pop_shop = (TextView) view.findViewById(R.id.pop_shop);

        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.white));
        popupWindow.setBackgroundDrawable(colorDrawable);
        // A focusable popup with a background drawable and outside touch enabled is dismissed by
        // taps outside it or by back.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        /**设置监听*/
        pop_hotel.setOnClickListener(this);
        pop_cate.setOnClickListener(this);
        pop_view.setOnClickListener(this);
        pop_shop.setOnClickListener(this);

        // Restores the down arrow however the popup closes, including outside taps that bypass
        // onClick.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                search_iv.setBackgroundResource(R.mipmap.arrow_down);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.titleback_btn:
                finish();
                break;
            case R.id.back_tv:
                finish();
                break;
            case R.id.search_iv:
                // The horizontal offset is the screen width less popupWindow.getWidth(), measured
                // from the left edge of the title bar under which the popup drops.
                int x = Methodstatic.getScreenWidth(TripTogetherApplication.getInstance())-popupWindow.getWidth();
                search_iv.setBackgroundResource(R.mipmap.arrow_up1);
                popupWindow.showAsDropDown(findViewById(R.id.title_layout),x,0);
                break;
            case R.id.pop_hotel:
                // Reloads only when the category actually changes. Clearing first and letting
                // loadMerchant notify the adapter blanks the old merchants while the request is
                // pending.
                if(!category.equals("hotel")){
                    category = "hotel";
                    type_tv.setText("酒店");
                    hotelList.clear();
                    loadMerchant(account, category);
                }

                search_iv.setBackgroundResource(R.mipmap.arrow_down);
                popupWindow.dismiss();
                break;
            case R.id.pop_cate:
                if(!category.equals("cate")){
                    category = "cate";
                    type_tv.setText("美食");
                    hotelList.clear();
                    loadMerchant(account, category);
                }
                search_iv.setBackgroundResource(R.mipmap.arrow_down);
                popupWindow.dismiss();
                break;
            case R.id.pop_view:
                if(!category.equals("view")){
                    category = "view";
                    type_tv.setText("景点");
                    hotelList.clear();
                    loadMerchant(account, category);
                }
                search_iv.setBackgroundResource(R.mipmap.arrow_down);
                popupWindow.dismiss();
                break;
            case R.id.pop_shop:
                if(!category.equals("shop")){
                    category = "shop";
                    type_tv.setText("购物");
                    hotelList.clear();
                    loadMerchant(account, category);
                }
                search_iv.setBackgroundResource(R.mipmap.arrow_down);
                popupWindow.dismiss();
                break;
            case R.id.back_layout:
                finish();
                break;
            // Tapping the header label opens the same popup as the arrow button.
            case R.id.type_tv:
                int xLocation = Methodstatic.getScreenWidth(TripTogetherApplication.getInstance())-popupWindow.getWidth();
                search_iv.setBackgroundResource(R.mipmap.arrow_up1);
                popupWindow.showAsDropDown(findViewById(R.id.title_layout),xLocation,0);
                break;
        }
    }


    /**
     * Requests the favourite travel notes. The signature is computed over exactly the query string
     * that is sent, so the two must change together.
     */
    public void loadRecord(){
        String str = "account="+account;
        String url = "http://api.example:8080/yms/travelnoteapi.i?m=getTravelNoteByFav&"+str+"&signature="+Methodstatic.getHmacSHA1(str,"TRAVELNOTE_SIGN_KEY");
        Log.i(TAG,"url==="+url);
        HttpUtils httpUtils = new HttpUtils();
        // A zero expiry keeps HttpUtils from serving a cached GET response, so favourites changed
        // elsewhere show up.
        httpUtils.configCurrentHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i(TAG,"responseInfo===="+responseInfo.result);
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    String msgCode = json.getString("MsgCode");
                    // Only "000000" counts as success. Any other code, a parse error or a network
                    // failure leaves recordList as it was.
                    if(msgCode.equals("000000")){
                        Gson gson = new Gson();
                        Record readRecord;
                        JSONArray array = json.getJSONArray("MsgData");
                        // Each array element is parsed separately, and elements that Gson turns
                        // into null are skipped rather than added.
                        for (int i=0;i<array.length();i++){
                            readRecord = gson.fromJson(array.getString(i),Record.class);
                            if(readRecord!=null){
                                recordList.add(readRecord);
                            }
                        }
                        recordAdapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
            }
        });

    }

    /**
     * Fetches the favourite merchants for one category into hotelList. When called from the popup
     * on the city screen (sort 0), the adapter is still null, so one is created here and replaces
     * the city adapter.
     */
    public void loadMerchant(final String account, final String category){
        if(hotlListAdpter == null){
            hotlListAdpter = new LocalHotlListAdpter(this,hotelList,account,category,"");
            listView.setAdapter(hotlListAdpter);
        }
        hotlListAdpter.notifyDataSetChanged();
        // TreeMap keeps its keys sorted, so account always comes before category in the generated
        // string, whatever order put is called in, and the signed text stays stable.
        TreeMap<String,Object> map = new TreeMap<>();
        map.put("account",account);
        map.put("category",category);
        String str = Methodstatic.generateParamStr(map);
        Log.i("str------>",str);
        String url = "http://api.example:8080/yms/merchantapi.i?m=getMerchantByFav&"+str+"&signature="+Methodstatic.getHmacSHA1(str,"MERCHANT_SIGN_KEY");
        Log.i(TAG,"url==="+url);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configCurrentHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i(TAG,"responseInfo====="+responseInfo.result);
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    String msgCode = json.getString("MsgCode");
                    if(msgCode.equals("000000")){
                        // Clearing inside the callback means a successful reply replaces the list
                        // rather than appending to entries that are already there.
                        hotelList.clear();
                        Gson gson = new Gson();
                        Hotel hotel;
                        JSONArray array = json.getJSONArray("MsgData");
                        for (int i=0;i<array.length();i++){
                            hotel = gson.fromJson(array.getString(i),Hotel.class);
                            if(hotel!=null){
                                hotelList.add(hotel);
                            }
                        }
                        // The adapter holds the same hotelList instance, so a notify is enough and
                        // no new adapter is needed.
                        hotlListAdpter.notifyDataSetChanged();
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("onFailure--->",s);
                // fall back to the locally cached favourites
                List<Hotel> tempList = dbUtil.queryMerchant(account,category);
                if(tempList!=null && tempList.size()>0){
                    hotelList.addAll(tempList);
                    hotlListAdpter.notifyDataSetChanged();
                }

            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Travel-note rows open nothing. Any other row passes the merchant's id, name and the
        // current category to DetailsActivity, taking the merchant at the tapped position in
        // hotelList.
        if(sort!=5){
            Intent intent = new Intent(this,DetailsActivity.class);
            intent.putExtra("id",hotelList.get(position).getId());
            intent.putExtra("name",hotelList.get(position).getName());
            intent.putExtra("category", category);
            startActivity(intent);
        }

    }

    @Override
    public void onBackPressed() {
        // Dismisses an open popup and then still calls super, so a single back press both closes
        // the popup and finishes the screen.
        if(popupWindow!=null&&popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        super.onBackPressed();
    }
}
