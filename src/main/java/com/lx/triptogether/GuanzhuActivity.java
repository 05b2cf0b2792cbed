/*
 * Shows a paged, pull-to-refresh list of travel notes from accounts the signed-in user follows,
 * and opens a note's detail screen when its cover, place or author is tapped. onCreate loads page
 * 0. A pull down clears the list and reloads from 0, and a pull up asks for the next 10.
 * getTravelNoteNewestByAttention fetches one page and caches it per URL, or falls back to that
 * cache when the request fails. initNewestData turns a response into Record objects and appends
 * them to the list shared with MyLvAdapter.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.Record;
import bean.UserBean;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import listener.MyImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CacheUtil;
import utils.Methodstatic;
import utils.SharedPreferencesUtils;

public class GuanzhuActivity extends AppCompatActivity implements View.OnClickListener {
    RelativeLayout back_layout;
    TextView title_tv;
    PullToRefreshListView listView;
    MyLvAdapter myLvAdapter;
    /**
     * Backing list for the adapter; MyLvAdapter keeps this same reference, so appending here and
     * calling notifyDataSetChanged is how rows appear.
     */
    List<Record> list = new ArrayList<>();
    CacheUtil cacheUtil = new CacheUtil();
    /**
     * Scratch buffer for one parsed page; it is emptied after each successful parse so pages are
     * not appended twice.
     */
    List<Record> tempList = new ArrayList<>();
    UserBean userBean;
    String account;
    /**
     * Offset of the next page to request, moved in steps of 10 to match the page size passed to
     * every fetch.
     */
    int startId = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guanzhu);
        // The account is read once here and reused by both refresh callbacks.
        userBean = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        account = userBean.getAccount();
        listView = (PullToRefreshListView) findViewById(R.id.gzlistview);
        back_layout = (RelativeLayout) findViewById(R.id.back_layout);
        title_tv = (TextView) findViewById(R.id.title_tv);
        title_tv.setText("关注的游记");
        back_layout.setOnClickListener(this);
        myLvAdapter = new MyLvAdapter(this,list);
        listView.getRefreshableView().setAdapter(myLvAdapter);
        // The first page is requested before the refresh mode and listener are set up; its result
        // arrives asynchronously and is appended to the list.
        getTravelNoteNewestByAttention(userBean.getAccount(),startId,10);
        // BOTH enables pull down (reload from the start) and pull up (load the next page).
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The rows are dropped before the reload so the fresh first page does not end up
                // after stale items.
                list.clear();
                myLvAdapter.notifyDataSetChanged();
                startId=0;
                getTravelNoteNewestByAttention(account,startId,10);
                // The indicator is also dismissed after one second because initNewestData is not
                // reached when a page comes back empty, the message code is not success, or the
                // request fails without a cache entry; without this the spinner could stay
                // visible.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                },1000);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The offset is advanced before the request, e.g. from 10 to 20 for the third
                // page.
                startId+=10;
                getTravelNoteNewestByAttention(account, startId, 10);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 1000);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Builds a signed GET request for one page. On success with a non-empty MsgData array it
     * replaces the cached copy and parses the page; on failure it parses the cached copy for the
     * same URL if there is one.
     */
    private void getTravelNoteNewestByAttention(String account, int startIndex,int num) {
        // A TreeMap keeps the keys sorted (account, num, startIndex), so the parameter string is
        // the same each time it is built for both the query and the signature.
        TreeMap<String,Object> map = new TreeMap<>();
        map.put("account", account);
        map.put("num", num);
        map.put("startIndex",startIndex);
        // The signature is computed by Methodstatic.getHmacSHA1 over the same parameter string
        // that goes in the query. The full URL also serves as the cache key, so each offset, e.g.
        // startIndex=20, is cached separately.
        String url = "http://tour.example:8080/yms/travelnoteapi.i?m=getTravelNoteNewestByAttention&" + Methodstatic.generateParamStr(map)
                + "&signature=" + Methodstatic.getHmacSHA1(Methodstatic.generateParamStr(map), "YOUR_SIGNATURE_KEY");
        HttpUtils httpUtils = new HttpUtils();
        // An expiry of 0 stops HttpUtils from answering from its own HTTP cache, so each pull
        // reaches the server.
        httpUtils.configCurrentHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("getattention-->", responseInfo.result);
                // The previous cached body is read only to decide whether an old entry must be
                // removed before the new one is inserted.
                String newestStr = cacheUtil.getCache(TripTogetherApplication.getInstance(), "record", url,5);
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    if (json.getString("MsgCode").equals("000000")) {
                        if (!json.isNull("MsgData")) {
                            JSONArray array = json.getJSONArray("MsgData");
                            if (array.length() > 0) {
                                // An existing entry is removed and the new body inserted, so the
                                // cache holds only the latest successful page for this URL. Empty
                                // arrays and non-success codes leave the cache untouched.
                                if (!TextUtils.isEmpty(newestStr)) {
                                    cacheUtil.removeCache(TripTogetherApplication.getInstance(),
                                            "record", url,5);
                                }
                                cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(), "record",
                                        url, responseInfo.result, 5);
                                initNewestData(responseInfo.result);
                            }
                        } else {
                            // This toast is shown only when MsgData is JSON null. An empty array
                            // shows nothing and appends nothing.
                            Toast.makeText(GuanzhuActivity.this, "已经是所有游记了", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {
                // Only bodies that passed the success checks are ever cached, so a cached string
                // here always carries the success code.
                String newestStr = cacheUtil.getCache(TripTogetherApplication.getInstance(), "record", url,5);
                if (!TextUtils.isEmpty(newestStr)) {
                    initNewestData(newestStr);

                } else {
                    Toast.makeText(TripTogetherApplication.getInstance(), "网络不可用", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Parses a response body and appends every non-null Record from MsgData to the shared list,
     * then refreshes the adapter. A non-success code shows MsgText instead, and malformed JSON is
     * only logged, leaving the list unchanged.
     */
    public void initNewestData(String str){
        try {
            JSONObject json = new JSONObject(str);
            if(json.getString("MsgCode").equals("000000")){
                Gson gson = new Gson();
                Record record;
                JSONArray array = json.getJSONArray("MsgData");
                // Each array element is deserialized on its own, and elements Gson returns as null
                // are skipped.
                for (int i =0;i<array.length();i++){
                    record = gson.fromJson(array.getString(i),Record.class);
                    if(record!=null){
                        tempList.add(record);
                    }
                }
                list.addAll(tempList);
                myLvAdapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                tempList.clear();
            }else{
                // The refresh indicator is closed here too, so a server error does not leave it
                // spinning until the delayed call.
                Toast.makeText(TripTogetherApplication.getInstance(),json.getString("MsgText"),Toast.LENGTH_SHORT).show();
                listView.onRefreshComplete();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Binds Record items to row views. Each clickable view carries its row position as a tag, so
     * the click handler can find the Record without a per-row closure.
     */
    public class MyLvAdapter extends BaseAdapter{
        List<Record>lists;
        Context context;
        LayoutInflater inflater;
        ImageLoader loader;
        DisplayImageOptions options;
        DisplayImageOptions options1;
        public MyLvAdapter(Context context, List<Record> lists){
            this.context = context;
            // This is the activity's list object itself, not a copy, so it changes whenever the
            // activity appends to or clears its list.
            this.lists = lists;
            this.inflater = LayoutInflater.from(GuanzhuActivity.this);
            loader = Methodstatic.getImageLoader();
            options = Methodstatic.getOptions(0);
            options1 = Methodstatic.getOptions(44);
        }
        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int i) {
            return lists.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so the list cannot tell rows apart by id.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder ;
            if(view==null){
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.readfragmentitem,null);
                holder.iv = (ImageView)view.findViewById(R.id.iv);
                holder.name = (TextView)view.findViewById(R.id.name_tv);
                holder.location = (TextView)view.findViewById(R.id.city_tv);
                holder.usericon = (ImageView)view.findViewById(R.id.usericon);
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }
            Record record = lists.get(i);
            // Views are reused for other positions, so the tags must be reset on every bind or a
            // click would open the wrong note.
            holder.iv.setTag(i);
            holder.location.setTag(i);
            holder.name.setTag(i);
            holder.location.setOnClickListener(new OnClick());
            holder.name.setOnClickListener(new OnClick());
            holder.iv.setOnClickListener(new OnClick());
            ViewGroup.LayoutParams para = holder.iv.getLayoutParams();
            int width = Methodstatic.getScreenWidth(context);
            // Integer division happens before the multiply, giving a 4:3 cover. For example, a
            // width of 1080 gives 1080/4 = 270, and 270*3 = 810; a width of 1082 also gives 810.
            int height = width/4*3;
            para.height = height;
            para.width = width;
            String imageurl = "http://tour.example/yms/"+record.getCoverPic();
            holder.iv.setLayoutParams(para);
            loader.displayImage(imageurl, holder.iv, options, new MyImageLoadingListener(imageurl, holder.iv));
            // The city is shown alone when there is no site; otherwise the site follows the city
            // after a space.
            if(TextUtils.isEmpty(record.getTravelSite())){
                holder.location.setText(record.getTravelCity());
            }else{
                holder.location.setText(record.getTravelCity()+" "+record.getTravelSite());
            }
            // The author falls back from nickname to real name to a single space, so a reused row
            // never keeps a previous author's text.
            if(!TextUtils.isEmpty(record.getNickName())){
                holder.name.setText("by "+record.getNickName());
            }else{
                if(!TextUtils.isEmpty(record.getRealName())){
                    holder.name.setText("by "+record.getRealName());
                }else{
                    holder.name.setText(" ");
                }
            }
            return view;
        }
        public class ViewHolder{
           ImageView iv;
           TextView location;
           TextView name;
           ImageView usericon;
       }
        class OnClick implements View.OnClickListener{
            @Override
            public void onClick(View view) {
                int id = view.getId();
                Intent intent = new Intent(GuanzhuActivity.this,ReadDetailActivity.class);
                // The tag is the position set in getView, and it indexes both the activity's list
                // and lists, which are the same object.
                int current = (Integer) view.getTag();
                // Each of the three ids opens ReadDetailActivity with the same extras. A click
                // from a view with any other id starts nothing.
                intent.putExtra("headImg",list.get(current).getHeaderImg());
                switch (id){
                    case R.id.city_tv:
                        intent.putExtra("travelId",lists.get(current).getId());
                        intent.putExtra("record",lists.get(current));
                        startActivity(intent);
                        break;
                    case R.id.name_tv:
                        intent.putExtra("travelId",lists.get(current).getId());
                        intent.putExtra("record",lists.get(current));
                        startActivity(intent);
                        break;
                    case R.id.iv:
                        intent.putExtra("travelId",lists.get(current).getId());
                        intent.putExtra("record",lists.get(current));
                        startActivity(intent);
                        break;
                }
            }
        }
    }


    @Override
    public void onClick(View view) {
        // This listener is attached only to the back layout, so any click here closes the screen.
        finish();
    }
}
