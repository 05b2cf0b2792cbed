/*
 * Shows a pull-to-refresh list of travel notes fetched from a signed HTTP API in one of three
 * modes held in the type field (1 newest, 0 ranking, 2 followed), with a popup to switch mode and
 * buttons for the profile, search and note-writing screens. Each fetch method builds a sorted
 * parameter map, appends a signature and sends a GET through xUtils. When the reply holds data, it
 * replaces the CacheUtil disk entry keyed by the request URL and passes the JSON to initNewestData
 * or initRankingData; on network failure it reads that cached JSON instead. The two parsers append
 * Records to the shared list that MyLvAdapter shows and add one flag per record to collectList
 * from its isFav value. onStart loads data only on the first start of this instance, and pull-up
 * paging moves pageStartId forward by count.
 */
package frament;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.Record;
import bean.UserBean;

import com.telnedor.TakePhoteActivity;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lx.triptogether.LoginActivity;
import com.lx.triptogether.MyinfoActivity;
import com.lx.triptogether.PlaceActivity;
import com.lx.triptogether.R;
import com.lx.triptogether.ReadDetailActivity;
import com.lx.triptogether.TripTogetherApplication;
import com.mapbox.mapboxsdk.location.LocationListener;
import com.mapbox.mapboxsdk.location.LocationServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import dbUtils.DBUtil;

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

public class ReadFragment extends Fragment implements View.OnClickListener {
    /**
     * Root of read_fragment, set in onCreateView before initUi runs, because initUi and initPop
     * look up their child views through it.
     */
    View view;
    ProgressBar progressBar;
    /**
     * Holds the same R.id.title view as title_layout and serves as the anchor the type popup drops
     * down from.
     */
    RelativeLayout linearLayout;
    Button my_imgbtn, write_btn, type_btn;
    LinearLayout my_layout, type_layout;
    PopupWindow popupWindow;
    TextView new_tv, hot_tv, gz_tv;
    PullToRefreshListView lv;
    MyLvAdapter myLvAdapter;
    int type = 1; //1表示最新，0表示最热，2表示关注;默认类型是1
    /**
     * count is the page size added to pageStartId on each pull-up. startId is used only by the
     * first newest load in onStart. Mode switches, pull-down and pull-up all page with
     * pageStartId.
     */
    int count = 10, startId = 0, pageStartId = 0;
    /**
     * Cleared after the first load in onStart, so coming back from another activity keeps the
     * current list and only hides the spinner instead of fetching again.
     */
    boolean isFirst = true;
    String account = "";
    /**
     * Sent as rankingIssue by every ranking request and never reassigned in this class.
     */
    String rank = "";
    RelativeLayout title_layout;
    /**
     * The adapter keeps this same instance, so every clear or addAll here changes what the
     * ListView shows and must be followed by notifyDataSetChanged.
     */
    List<Record> list = new ArrayList<Record>();
    /**
     * Staging buffer: a parser fills it, appends it to list, reads it again for collectList, then
     * clears it so the next parse starts empty.
     */
    List<Record> tempList = new ArrayList<Record>();
    DBUtil dbUtil;
    /**
     * Parallel to list by index: each appended record adds one flag here, true when its isFav is
     * "1". The collect click handler reads and flips it by row position.
     */
    List<Boolean> collectList = new ArrayList<Boolean>();
    CacheUtil cacheUtil = new CacheUtil();
    /**
     * URL of the latest request of each kind. The callbacks read these fields as the CacheUtil key
     * when they store or read cached JSON.
     */
    String ranking_url = "", newest_url = "", newestattention_url = "";
    UserBean user;
    /**
     * Width of the popup content, read in initPop and subtracted from the screen width to get the
     * dropdown's x offset in onClick.
     */
    int vWidth;
    /**
     * Kept so that the location listener is registered only on the first onStart, while later
     * starts only turn GPS back on.
     */
    LocationListener mapboxListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.read_fragment, container, false);
        initUi();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only logs the latitude of each location update; nothing else in this fragment uses the
        // location.
        LocationServices locationServices = LocationServices.getLocationServices(TripTogetherApplication.getInstance());
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.i("mapBox local",location.getLatitude()+"");
            }
        };
        // GPS is turned off when the fragment stops and on again here; the service keeps every
        // listener added, so the fragment adds one
        locationServices.toggleGPS(true);
        if (mapboxListener == null) {
            mapboxListener = locationListener;
            locationServices.addLocationListener(mapboxListener);
        }
        // The user is reloaded on each start, so a login done in LoginActivity takes effect on
        // return. The account is "" when no user is stored, and that empty value is sent in
        // requests and checked by the collect handler.
        user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        dbUtil = new DBUtil(TripTogetherApplication.getInstance());
        if (user != null) {
            account = user.getAccount();
        } else {
            account = "";
        }
        // For example, with the default type 1 the first start calls getTravelNoteNewest(account,
        // 0, 10).
        if (isFirst) {
            if (type == 0) { //加载最热数据
                getTravelNoteRanking(account, rank);
            } else if (type == 1) { //最新
                getTravelNoteNewest(account, startId, count);
            } else if (type == 2) { //关注
                getTravelNoteNewestByAttention(account, pageStartId, count);
            }
            isFirst = false;
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with toggleGPS(true) in onStart, so GPS runs only while the fragment is started.
        LocationServices.getLocationServices(TripTogetherApplication.getInstance()).toggleGPS(false);
    }

    /**
     * Looks up the views, attaches the adapter over the shared list, wires the pull-to-refresh
     * paging and click listeners, then builds the type popup. onClick needs popupWindow, so
     * initPop runs here before any click can arrive.
     */
    private void initUi() {
        title_layout = (RelativeLayout) view.findViewById(R.id.title);
        my_layout = (LinearLayout) view.findViewById(R.id.my_layout);
        my_imgbtn = (Button) view.findViewById(R.id.my_imgbtn);
        type_btn = (Button) view.findViewById(R.id.type_btn); //类型按钮
        type_layout = (LinearLayout) view.findViewById(R.id.type_layout); //类型选择控件
        write_btn = (Button) view.findViewById(R.id.write);
        lv = (PullToRefreshListView) view.findViewById(R.id.listview);
        // The adapter receives list itself rather than a copy; see the list field.
        myLvAdapter = new MyLvAdapter(getActivity(), list);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        lv.getRefreshableView().setAdapter(myLvAdapter);
        // BOTH turns on the pull-down handler (reload from the first page) and the pull-up handler
        // (next page).
        lv.setMode(PullToRefreshBase.Mode.BOTH);
        lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) { //下拉刷新
                // Pull-down empties the list and restarts paging at index 0 before fetching the
                // current mode again.
                list.clear();
                myLvAdapter.notifyDataSetChanged();
                pageStartId = 0;
                if (type == 1) {//最新
                    getTravelNoteNewest(account, pageStartId, count);
                } else if (type == 0) {//最热
                    getTravelNoteRanking(account, rank);
                } else if (type == 2) { //关注

                    getTravelNoteNewestByAttention(account, pageStartId, count);
                }
                // The header is closed after 1000 ms whatever the request does, because the
                // callbacks reach onRefreshComplete only when a parser runs. An empty or failed
                // reply would otherwise leave it spinning.
                lv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lv.onRefreshComplete();
                    }
                }, 1000);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) { //上拉加载更多
                if (type == 1) {//最新

                    // Moves to the next page first: after the first page, 0 becomes 10 and the
                    // request asks for 10 notes from index 10.
                    pageStartId += count;
                    getTravelNoteNewest(account, pageStartId, count);
                } else if (type == 0) {//最热
                    // The ranking request takes no start index, so there is no next page; pull-up
                    // only shows a toast.
                    Toast.makeText(getActivity(), "已是所有热门信息", Toast.LENGTH_SHORT).show();
                } else if (type == 2) { //关注
                    pageStartId += count;
                    getTravelNoteNewestByAttention(account, pageStartId, count);
                }
                lv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lv.onRefreshComplete();
                    }
                }, 1000);
            }
        });

        // Same view as title_layout; kept under this name as the popup anchor.
        linearLayout = (RelativeLayout) view.findViewById(R.id.title);

        type_btn.setOnClickListener(this);
        type_layout.setOnClickListener(this);
        my_layout.setOnClickListener(this);
        my_imgbtn.setOnClickListener(this);
        write_btn.setOnClickListener(this);
        view.findViewById(R.id.search_btn).setOnClickListener(this);
        // Must follow the findViewById calls above because onClick relies on popupWindow being
        // non-null.
        initPop(); //初始化Popupwindow
    }

    /**
     * One handler for the fragment's buttons and the three popup options. Each option reloads only
     * when it changes the mode, then records the new type and swaps the type button's icon.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.type_btn: // 类型按钮
            case R.id.type_layout: //类型选择控件
                // The type button and its layout both toggle the popup: they open it when hidden
                // and dismiss it when shown.
                if (!popupWindow.isShowing()) {
                    int width = Methodstatic.getScreenWidth(getActivity());
                    // Offsets the dropdown so it lines up with the right edge: for a screen width
                    // of 1080 and a vWidth of 300, the x offset is 780.
                    popupWindow.showAsDropDown(linearLayout, width - vWidth, 0);
                } else {
                    popupWindow.dismiss();
                }
                break;
            case R.id.type_hot: //点击最热
                // Picking the mode already shown only closes the popup; the list is neither
                // cleared nor refetched.
                if (type != 0) {
                    list.clear();
                    myLvAdapter.notifyDataSetChanged();
                    getTravelNoteRanking(account, rank);
                }
                popupWindow.dismiss();
                type = 0;
                type_btn.setBackgroundResource(R.mipmap.hot);
                break;
            case R.id.type_newest: //点击最新
                if (type != 1) {
                    list.clear();
                    myLvAdapter.notifyDataSetChanged();
                    // Paging restarts at 0 for the new mode. The literal 10 matches count's
                    // initial value.
                    pageStartId = 0;
                    getTravelNoteNewest(account, pageStartId, 10);
                }
                popupWindow.dismiss();
                type = 1;
                type_btn.setBackgroundResource(R.mipmap.newest);
                break;
            case R.id.type_notice: //点击关注
                if (type != 2) {
                    list.clear();
                    myLvAdapter.notifyDataSetChanged();
                    pageStartId = 0;
                    getTravelNoteNewestByAttention(account, pageStartId, 10);
                }
                popupWindow.dismiss();
                type = 2;
                type_btn.setBackgroundResource(R.mipmap.notice);
                break;
            case R.id.my_layout:
            case R.id.my_imgbtn:  //我的信息
                Intent intent = new Intent(getActivity(), MyinfoActivity.class);
                startActivity(intent);
                break;
            case R.id.search_btn:  //搜索游记：先选城市
                Intent search = new Intent(getActivity(), PlaceActivity.class);
                search.putExtra("tag", 3);
                startActivity(search);
                break;
            case R.id.write:  //点击写游记按钮
                // Writing needs a stored user; otherwise the login screen opens with tag 1.
                if (user != null) { //已经登陆，可以写游记
                    //判断摄像机权限
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) { //有摄像机权限
                        //跳转到写游记界面
                        Intent cameraIntent = new Intent(getActivity(), TakePhoteActivity.class);
                        startActivity(cameraIntent);
                    } else {
                        // The rationale check is true once the user has denied the camera
                        // permission before, and then only a toast is shown. Otherwise the system
                        // dialog is requested with request code 1 on the hosting activity.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) { //已经拒绝过一次了

                            Toast.makeText(getActivity(), "请给应用授予相机权限", Toast.LENGTH_LONG).show();
                        } else {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                        }
                    }
                } else { //没有登陆，跳转到登录界面
                    Toast.makeText(getActivity(), "请先登录再写游记", Toast.LENGTH_SHORT).show();
                    Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                    loginIntent.putExtra("tag", 1);
                    startActivity(loginIntent);
                }
                break;
        }
    }

    //关注的人的最新游记
    private void getTravelNoteNewestByAttention(String account, int startIndex, int num) {
        // TreeMap iterates its keys in sorted order, so the parameter string, and the signature
        // computed over it, always list account, num, startIndex in that order.
        TreeMap<String, Object> map = new TreeMap<>();
        map.put("account", account);
        map.put("num", num);
        map.put("startIndex", startIndex);
        String paramStr = Methodstatic.generateParamStr(map);
        String url = "http://tour.example:8080/yms/travelnoteapi.i?m=getTravelNoteNewestByAttention&" + paramStr
                + "&signature=" + Methodstatic.getHmacSHA1(paramStr, "YOUR_SIGNATURE_KEY");
        // Stored so the callbacks use this URL as the cache key; paging requests differ by
        // startIndex, so each page gets its own cache entry.
        newestattention_url = url;
        HttpUtils utils = new HttpUtils();
        // Sets the xUtils GET response cache expiry to 0 so each call goes to the server; offline
        // fallback comes from CacheUtil instead.
        utils.configCurrentHttpCacheExpiry(0);
        utils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("getattention-->", responseInfo.result);
                // Read here only to decide whether an old entry under this key must be removed
                // before the new reply is stored.
                String newestStr = cacheUtil.getCache(TripTogetherApplication.getInstance(), "record", newestattention_url, 5);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // Only the MsgCode checked here continues. Any other code leaves the list
                    // unchanged, with no message and no cache fallback.
                    if (jsonObject.getString("MsgCode").equals("000000")) {
                        if (!jsonObject.isNull("MsgData")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("MsgData");
                            // An empty array, such as a page past the last note, writes no cache
                            // and appends nothing.
                            if (jsonArray.length() > 0) {
                                // Remove-then-insert replaces any earlier reply for the same URL,
                                // so the cache holds the latest reply for each key.
                                if (!TextUtils.isEmpty(newestStr)) {
                                    cacheUtil.removeCache(TripTogetherApplication.getInstance(), "record", newestattention_url, 5);
                                }
                                cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(), "record", newestattention_url, responseInfo.result, 5);
                                initNewestData(responseInfo.result);
                            }
                        } else {
                            // A null MsgData is reported as the user following nobody yet.
                            Toast.makeText(TripTogetherApplication.getInstance(), "暂无关注的人，请先关注吧", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                //获取缓存数据
                String newestStr = cacheUtil.getCache(TripTogetherApplication.getInstance(), "record", newestattention_url, 5);
                if (!TextUtils.isEmpty(newestStr)) {
                    initNewestData(newestStr);
                } else {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(TripTogetherApplication.getInstance(), "网络不可用", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //最热
    public void getTravelNoteRanking(String account, String rankingIssue) {
        // Ranking has no paging: the request carries only the account and rankingIssue, and the
        // notes arrive under MsgData.items rather than directly in MsgData.
        TreeMap<String, Object> map = new TreeMap<>();
        map.put("account", account);
        map.put("rankingIssue", rankingIssue);
        String paramStr = Methodstatic.generateParamStr(map);
        HttpUtils utils = new HttpUtils();
        utils.configCurrentHttpCacheExpiry(0);
        String url = "http://tour.example:8080/yms/travelnoteapi.i?m=getTravelNoteRanking&" + paramStr
                + "&signature=" + Methodstatic.getHmacSHA1(paramStr, "YOUR_SIGNATURE_KEY");
        // Cache key for this ranking request; with the same account and rank it is the same URL
        // each time, so it holds a single entry.
        ranking_url = url;
        Log.i("url--->", url);
        utils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("getTravelNoteRanking", responseInfo.result);
                String ranking_cache = cacheUtil.getCache(TripTogetherApplication.getInstance(), "record", ranking_url, 5);

                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("MsgCode").equals("000000")) {
                        // MsgData and items can be JSON null, which getString returns as the text
                        // "null". Both checks must pass before the nested object and array are
                        // read.
                        if (jsonObject.has("MsgData")&&!jsonObject.getString("MsgData").equals("null")) {
                            JSONObject jsonData = jsonObject.getJSONObject("MsgData");
                            if (jsonData.has("items")&&!jsonData.getString("items").equals("null")) {
                                JSONArray jsonArray = jsonData.getJSONArray("items");
                                if (jsonArray.length() > 0) { //判断是否有数据，例如在第一页无数据而更多操作的话应有的到空数组
                                    //对网络数据操作缓存
                                    if (!TextUtils.isEmpty(ranking_cache)) { //缓存不为空，移除旧的
                                        cacheUtil.removeCache(TripTogetherApplication.getInstance(), "record", ranking_url, 5);
                                    }
                                    cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(), "record", ranking_url, responseInfo.result, 5);
                                    initRankingData(responseInfo.result);
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                }
                            } else {
                                progressBar.setVisibility(View.GONE);
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(TripTogetherApplication.getInstance(), "暂无数据", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Unlike the newest requests, a non-success MsgCode here falls back to the
                        // cached ranking JSON when one exists.
                        if (!TextUtils.isEmpty(ranking_cache)) {
                            initRankingData(ranking_cache);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // Same offline fallback as the other fetches, keyed by ranking_url.
                String ranking_cache = cacheUtil.getCache(TripTogetherApplication.getInstance(), "record", ranking_url, 5);
                if (!TextUtils.isEmpty(ranking_cache)) {
                    initRankingData(ranking_cache);
                } else {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(TripTogetherApplication.getInstance(), "网络不可用", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    //最新
    public void getTravelNoteNewest(String account, int startIndex, int num) {
        // Same request, signing and caching flow as getTravelNoteNewestByAttention, against the
        // getTravelNoteNewest method and keyed by newest_url.
        TreeMap<String, Object> map = new TreeMap<>();
        map.put("account", account);
        map.put("num", num);
        map.put("startIndex", startIndex);
        String paramStr = Methodstatic.generateParamStr(map);
        String url = "http://tour.example:8080/yms/travelnoteapi.i?m=getTravelNoteNewest&" + paramStr
                + "&signature=" + Methodstatic.getHmacSHA1(paramStr, "YOUR_SIGNATURE_KEY");
        newest_url = url;
        HttpUtils utils = new HttpUtils();
        utils.configCurrentHttpCacheExpiry(0);
        utils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("getTravelNoteNewest-->", responseInfo.result);
                String newestStr = cacheUtil.getCache(TripTogetherApplication.getInstance(), "record", newest_url, 5);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("MsgCode").equals("000000")) {
                        // For this list, a null MsgData is taken as the end of the notes, so
                        // pull-up past the last page shows the toast below.
                        if (!jsonObject.isNull("MsgData")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("MsgData");
                            if (jsonArray.length() > 0) {
                                if (!TextUtils.isEmpty(newestStr)) { //存在旧数据，先清除
                                    cacheUtil.removeCache(TripTogetherApplication.getInstance(), "record", newest_url, 5);
                                }
                                cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(), "record", newest_url, responseInfo.result, 5);
                                initNewestData(responseInfo.result);
                            }
                        } else {
                            Toast.makeText(TripTogetherApplication.getInstance(), "已是全部游记信息", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // Falls back to the cached page for the same URL, including its startIndex.
                String newestStr = cacheUtil.getCache(TripTogetherApplication.getInstance(), "record", newest_url, 5);
                if (!TextUtils.isEmpty(newestStr)) {
                    initNewestData(newestStr);
                } else {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(TripTogetherApplication.getInstance(), "网络不可用", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    //初始化newest数据
    public void initNewestData(String json) {
        // Parses a reply whose MsgData is an array of notes. Both fresh replies and cached ones
        // reach it, and cached ones were stored only after the same MsgCode check. The notes are
        // appended, never replacing list, so paging accumulates rows.
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.getString("MsgCode").equals("000000")) {
                Gson gson = new Gson();
                // Each element is taken back as a JSON string and handed to Gson to build one
                // Record.
                JSONArray jsonArray = jsonObject.getJSONArray("MsgData");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Record record = gson.fromJson(jsonArray.getString(i), Record.class);
                    // Elements that Gson maps to null are skipped, so list and collectList grow by
                    // the same count.
                    if (record != null) {
                        tempList.add(record);
                    }
                }
                progressBar.setVisibility(View.GONE);
                // Appends after any rows already shown; a pull-down clears list first, so a reload
                // starts with only the new page.
                list.addAll(tempList);
                for (Record record : tempList) {
                    // For example, notes with isFav "1", "0", "1" add true, false, true, matching
                    // their positions in list.
                    if (record.getIsFav().equals("1")) {
                        collectList.add(true);
                    } else {
                        collectList.add(false);
                    }
                }
                myLvAdapter.notifyDataSetChanged();
                // Closes the refresh header as soon as data is shown; the delayed call from the
                // pull handlers covers the other paths.
                lv.onRefreshComplete();
                tempList.clear();
            } else {
                // Shows the server's MsgText for any other code.
                Toast.makeText(TripTogetherApplication.getInstance(), jsonObject.getString("MsgText"), Toast.LENGTH_SHORT).show();
                lv.onRefreshComplete();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //初始化Ranking数据
    public void initRankingData(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.getString("MsgCode").equals("000000")) {
                Gson gson = new Gson();
                // Ranking replies nest the note array under MsgData.items; otherwise the parsing
                // and appending match initNewestData.
                JSONArray jsonArray = jsonObject.getJSONObject("MsgData").getJSONArray("items");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Record record = gson.fromJson(jsonArray.getString(i), Record.class);
                    if (record != null) {
                        tempList.add(record);
                    }
                }
                progressBar.setVisibility(View.GONE);
                list.addAll(tempList);
                Log.e("initRankingData", "==========>"+list.size());
                for (Record record : tempList) {
                    if (record.getIsFav().equals("1")) {
                        collectList.add(true);
                    } else {
                        collectList.add(false);
                    }
                }
                myLvAdapter.notifyDataSetChanged();
                lv.onRefreshComplete();
                tempList.clear();
            } else {
                Toast.makeText(TripTogetherApplication.getInstance(), jsonObject.getString("MsgText"), Toast.LENGTH_SHORT).show();
                lv.onRefreshComplete();
            }
        } catch (Exception e) {
        }
    }

    //收藏游记
    public void favoriteTravelNote(final String account, final String travelNoteId, final String status, final Record record) {
        // Sends a favorite change for one note. status "1" adds it; the click handler sends "-1"
        // to remove it. Only after the server accepts does the local DBUtil store change,
        // inserting the record or deleting it by note id.
        HttpUtils utils = new HttpUtils();
        TreeMap<String, Object> map = new TreeMap<>();
        map.put("account", account);
        map.put("status", status);
        map.put("travelNoteId", travelNoteId);
        // Sorted keys again fix the order account, status, travelNoteId for the signed parameter
        // string.
        String paramStr = Methodstatic.generateParamStr(map);
        String url = "http://tour.example:8080/yms/travelnoteapi.i?m=favoriteTravelNote&" + paramStr
                + "&signature=" + Methodstatic.getHmacSHA1(paramStr, "YOUR_SIGNATURE_KEY");
        Log.i("favoriteTravelNote--->", url);
        utils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("favoriteTravelNote===", responseInfo.result);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("MsgCode").equals("000000")) {
                        // Any status other than "1" deletes the local copy.
                        if (status.equals("1")) { //收藏
                            dbUtil.insertCollectRecord(account, record);
                        } else {
                            dbUtil.deleteCollectRecord(account, travelNoteId);
                        }

                    } else {
                        Toast.makeText(TripTogetherApplication.getInstance(), jsonObject.getString("MsgText"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A failed request only shows a toast; the caller has already flipped collectList
                // and isFav, so those keep the new state.
                Toast.makeText(TripTogetherApplication.getInstance(), "网络不可用", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //初始化Popupwindow
    public void initPop() {
        // Builds the mode popup from pop_read_select_layout, sizes it to its content and routes
        // the three options to this fragment's onClick.
        popupWindow = new PopupWindow(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_read_select_layout, null);
        // Kept for the dropdown offset computed in onClick.
        vWidth=view.getWidth();
        final TextView type_hot = (TextView) view.findViewById(R.id.type_hot); //最热
        final TextView type_newest = (TextView) view.findViewById(R.id.type_newest); //最新
        final TextView type_notice = (TextView) view.findViewById(R.id.type_notice); //关注

        popupWindow.setContentView(view);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // The background together with focusable and outside-touchable lets a touch outside the
        // popup close it.
        ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.white));
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        type_hot.setOnClickListener(this);
        type_newest.setOnClickListener(this);
        type_notice.setOnClickListener(this);
    }

    //适配器
    public class MyLvAdapter extends BaseAdapter {
        /**
         * Renders one row per Record in the list it is given. Because that list is the fragment's
         * list field, rows follow every change the fragment makes once notifyDataSetChanged is
         * called.
         */
        Context context;
        List<Record> lists;
        DisplayImageOptions options, options1;
        ImageLoader loader;
        LayoutInflater inflater;


        /**
         * The 0 and 44 passed to getOptions give the two display option sets; only options is used
         * for cover images in getView.
         */
        public MyLvAdapter(Context context, List<Record> list) {
            this.context = context;
            this.lists = list;
            inflater = LayoutInflater.from(getActivity());
            loader = Methodstatic.getImageLoader();
            options = Methodstatic.getOptions(0);
            options1 = Methodstatic.getOptions(44);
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
            // Every row reports id 0, so the adapter has no stable ids.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its child views cached in a ViewHolder tag; recycled rows
            // reuse that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.readfragmentitem, null);
                holder.iv = (ImageView) convertView.findViewById(R.id.iv);
                holder.name = (TextView) convertView.findViewById(R.id.name_tv);
                holder.location = (TextView) convertView.findViewById(R.id.city_tv);
                holder.usericon = (ImageView) convertView.findViewById(R.id.usericon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Record record = lists.get(position);
            // Position is written into the tags on every bind because recycled rows move to other
            // positions; OnClick reads it back to find the record.
            holder.iv.setTag(position);
            holder.location.setTag(position);
            holder.name.setTag(position);
            // A new OnClick is attached on each bind; all three views open the same detail screen.
            holder.location.setOnClickListener(new OnClick());
            holder.name.setOnClickListener(new OnClick());
            holder.iv.setOnClickListener(new OnClick());
            ViewGroup.LayoutParams para = holder.iv.getLayoutParams();
            int width = Methodstatic.getScreenWidth(context);
            // The cover is sized to the screen width with a 4:3 ratio. The division runs first, so
            // a width of 1081 gives 1081 / 4 = 270, times 3 = 810.
            int height = width / 4 * 3;
            para.height = height;
            para.width = width;
            holder.iv.setLayoutParams(para);
            String imageurl = "http://tour.example/yms/" + record.getCoverPic();
            // The cover path from the record is appended to the image base URL. The same string
            // keys the loading listener.
            loader.displayImage(imageurl, holder.iv, options, new MyImageLoadingListener(imageurl, holder.iv));
            //设置位置
            if (TextUtils.isEmpty(record.getTravelSite())) {
                // The location shows the city alone when the site is empty, otherwise "city site"
                // with one space.
                holder.location.setText(record.getTravelCity());
            } else {
                holder.location.setText(record.getTravelCity() + " " + record.getTravelSite());
            }
            //设置遊記作者
            if (!TextUtils.isEmpty(record.getNickName())) {
                // The author line prefers the nickname, then the real name, and falls back to a
                // single space so a recycled row never keeps the previous author.
                holder.name.setText("by " + record.getNickName());
            } else if (!TextUtils.isEmpty(record.getRealName())) {
                holder.name.setText("by " + record.getRealName());
            } else {
                holder.name.setText(" ");
            }
            return convertView;
        }


        /**
         * Child views of one row, cached on the row view through setTag.
         */
        public class ViewHolder {
            ImageView iv, usericon;
            TextView name;
            TextView location;
        }

        /**
         * Resolves the tapped row from the view's tag. The name, city and cover open
         * ReadDetailActivity with the note id and the Record; the collect case toggles a favorite.
         */
        class OnClick implements View.OnClickListener {


            @Override
            public void onClick(View v) {
                int id = v.getId();
                Intent intent = new Intent(getActivity(), ReadDetailActivity.class);
                int position = (int) v.getTag();
                // list and lists are the same instance, so reading the head image from list gives
                // the same record as lists.get(position).
                intent.putExtra("headImg", list.get(position).getHeaderImg()); //头像
                switch (id) {
                    case R.id.name_tv:
                        intent.putExtra("travelId", lists.get(position).getId());
                        intent.putExtra("record", lists.get(position));
                        startActivity(intent);
                        break;
                    case R.id.city_tv:
                        intent.putExtra("travelId", lists.get(position).getId());
                        intent.putExtra("record", lists.get(position));
                        startActivity(intent);
                        break;
                    case R.id.iv:
                        intent.putExtra("travelId", lists.get(position).getId());
                        intent.putExtra("record", lists.get(position));
                        startActivity(intent);
                        break;
                    case R.id.collect:
                        // With no account, the icon is reset to not-collected and the login screen
                        // opens with tag 1.
                        if (TextUtils.isEmpty(account)) {
                            ImageView imageView = (ImageView) v;
                            imageView.setImageResource(R.mipmap.no_collection);
                            Toast.makeText(TripTogetherApplication.getInstance(), "请登录后收藏", Toast.LENGTH_LONG).show();
                            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                            loginIntent.putExtra("tag", 1);
                            startActivity(loginIntent);
                        } else {
                            // A note whose account matches the current account cannot be
                            // collected; the icon is reset and the handler returns.
                            if (list.get(position).getAccount().equals(account)) { //自已的游記
                                ImageView imageView = (ImageView) v;
                                imageView.setImageResource(R.mipmap.no_collection);
                                Toast.makeText(TripTogetherApplication.getInstance(), "不能收藏自己的游记", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The flag and isFav are flipped before the request is sent, so the
                            // row shows the new state at once; "-1" removes and "1" adds.
                            if (collectList.get(position)) {//已经被收藏
                                collectList.set(position, false);
                                list.get(position).setIsFav("0");
                                favoriteTravelNote(account, lists.get(position).getId(), "-1", list.get(position));
                            } else {
                                collectList.set(position, true);
                                list.get(position).setIsFav("1");
                                favoriteTravelNote(account, lists.get(position).getId(), "1", list.get(position));
                            }
                            myLvAdapter.notifyDataSetChanged();
                        }

                        break;
                }
            }
        }
    }

    /**
     * Adds space on the left, right and bottom of every RecyclerView item, and on top only for the
     * item at adapter position 0. For example, with a space of 10 the first item gets 10 above it,
     * and neighbouring items are 10 apart.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Gap in pixels, applied to each side that getItemOffsets sets.
         */
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {


            // outRect.top is never set for the other items, so it keeps the value passed in.
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;

            // Add top margin only for the first item to avoid double space between items
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = space;
            }

        }

    }


}
