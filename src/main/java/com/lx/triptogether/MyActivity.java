/*
 * Shows one of two screens chosen by the "tit" intent extra. With 0 it shows the user's avatar,
 * name and points, plus five point rules fetched from the server. With any other value it shows
 * the user's travel notes, each with a delete button. The stored user, read once in onCreate,
 * supplies the account for every signed request. Each onStart empties the shared record list and
 * then fetches the notes and the rules again. Deleting a note goes through a confirmation popup,
 * then a recall GET, and only if that succeeds a delete POST, after which the row leaves the list.
 */
package com.lx.triptogether;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import bean.Score;
import bean.UserBean;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

/**
 * Implements OnClickListener so the title back button, back text, back layout and both popup
 * buttons all share one onClick, which dispatches on the view id.
 */
public class MyActivity extends AppCompatActivity implements View.OnClickListener {
    TextView title_tv, back_tv;
    Button back_btn;

    /**
     * 头像
     */
    TextView name_tv;
    TextView jifen_tv;
    RelativeLayout icon_layout;
    ImageView icon_iv;

    /**
     * 规则
     */
    RelativeLayout rule_layout;
    /**
     * Filled in initData from listScore entries 0 to 4, one rule per view, in that order.
     */
    TextView rule_tv1, rule_tv2, rule_tv3, rule_tv4, rule_tv5;

    /**
     * LISTVIEW
     */
    ListView listView;

    /**
     * 无游记
     */
    LinearLayout noyouji_layout;
    Button write_btn;

    /**
     * A further back area; tapping it finishes the activity just like the title back views.
     */
    RelativeLayout back_layout;

    /**
     * Avatar display options, built in initUi only in points mode (tag 0), from half of the icon
     * view's layout width.
     */
    DisplayImageOptions options;
    ImageLoader imageLoader;

    /**
     * Snapshot of the stored user taken in onCreate; account, nickname, score, head image and note
     * total are all read from it and not refreshed later.
     */
    UserBean user;


    /**
     * Built once in initPop. OnClick shows it for a row's delete button; the cancel button or a
     * successful delete dismisses it.
     */
    PopupWindow popupWindow;

    // 解析结果List;
    List<Record> list = new ArrayList<Record>();

    // 使用自定义的adapter--MyLvAdapter
    MyLvAdapter adapter;

    /**
     * Hidden when the notes request ends, whether it succeeds, returns an error code or fails at
     * the HTTP level.
     */
    ProgressBar progressBar;


    /**
     * Score rules parsed from the server response, read by fixed position when the rule texts are
     * set.
     */
    List<Score> listScore = new ArrayList<Score>();

    /**
     * Value of the "tit" extra, 0 when the extra is absent. 0 selects the points screen; any other
     * value selects the notes screen.
     */
    int tag;

    /**
     * Order matters: user and tag must be set before initUi, which reads both and creates the
     * adapter that onStart notifies.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_my);
        user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());

        Intent intent = getIntent();
        tag = intent.getIntExtra("tit", 0);

        imageLoader = Methodstatic.getImageLoader();
        initUi();

        initPop();

    }

    /**
     * Sets up the delete confirmation popup. It is full width, wraps its height, takes focus and
     * reacts to outside touches. Its two buttons route to this activity's onClick.
     */
    public void initPop() {
        // 加载popupwindow布局
        popupWindow = new PopupWindow(this);
        View view = LayoutInflater.from(this).inflate(R.layout.pop_gz_layout, null);
        Button sure_btn = (Button) view.findViewById(R.id.sure_btn);
        Button del_btn = (Button) view.findViewById(R.id.del_btn);
        TextView tv = (TextView) view.findViewById(R.id.sure_tv);
        // The shared pop_gz_layout gets its question text set here, so the same layout can serve
        // other prompts.
        tv.setText("确定删除此条游记吗？");
        popupWindow.setContentView(view);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT); // 设置popupwindow的宽度
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT); // 设置popupwindow的高度


        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.white));
        popupWindow.setBackgroundDrawable(colorDrawable);
        popupWindow.setFocusable(true); // 获得焦点
        // 设置popupwindow以外区域点击
        // 使popupwindow外部区域能响应单击事件
        popupWindow.setOutsideTouchable(true);
        sure_btn.setOnClickListener(this);
        del_btn.setOnClickListener(this);
    }

    /**
     * 网络连接获取积分规则
     */
    private void initData(String appVersion) {
        // Each call uses a new HttpUtils with cache expiry 0, so onStart always receives fresh
        // rules.
        HttpUtils httpUtils = new HttpUtils();
        // 阻止缓存数据
        httpUtils.configCurrentHttpCacheExpiry(0);
        // The TreeMap sorts keys (account, appVersion, clientType), so generateParamStr yields the
        // same string on each call and the HMAC-SHA1 signature is computed over exactly the query
        // that is sent.
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        map.put("account", user.getAccount());
        map.put("appVersion", appVersion);
        map.put("clientType", "android");
        String paramStr = Methodstatic.generateParamStr(map);
        String secret = "SCORE_SIGN_SECRET";
        String signature = Methodstatic.getHmacSHA1(paramStr, secret);
        // The signature is appended after the signed parameters; the server is expected to verify
        // it against the same ordered string.
        String path = "http://server.example:8080/yms/scoreapi.i?m=queryScoreRules&" + paramStr + "&signature=" + signature;
        httpUtils.send(HttpRequest.HttpMethod.GET, path, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("queryScore->", responseInfo.result);
                JSONObject json;
                try {
                    json = new JSONObject(responseInfo.result);
                    // Only MsgCode "000000" counts as success. Any other code, or an HTTP failure,
                    // leaves the rule texts as they are.
                    if (json.get("MsgCode").equals("000000")) {
                        JSONArray array = json.getJSONArray("MsgData");
                        Gson gson = new Gson();
                        for (int i = 0; i < array.length(); i++) {
                            // Each array element is taken back as a JSON string and mapped onto
                            // Score by Gson.
                            Score score = gson.fromJson(array.getString(i), Score.class);
                            listScore.add(score);
                        }
                        // Expects at least five rules in display order. Rules 1 and 2 show
                        // description and points; rules 3 to 5 also show the daily receive limit.
                        rule_tv1.setText(listScore.get(0).getDescription() + " :  " + listScore.get(0).getScoreNum() + "积分");
                        rule_tv2.setText(listScore.get(1).getDescription() + " :  " + listScore.get(1).getScoreNum() + "积分");
                        rule_tv3.setText(listScore.get(2).getDescription() + " :  " + listScore.get(2).getScoreNum() + "积分(每日限领" + listScore.get(2).getReceiveLimit() + "次）");
                        rule_tv4.setText(listScore.get(3).getDescription() + " :  " + listScore.get(3).getScoreNum() + "积分(每日限领" + listScore.get(3).getReceiveLimit() + "次）");
                        rule_tv5.setText(listScore.get(4).getDescription() + " :  " + listScore.get(4).getScoreNum() + "积分(每日限领" + listScore.get(4).getReceiveLimit() + "次）");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String msg) {

            }
        });

    }

    @Override
    protected void onStart() {
        // Runs on every return to the screen, including after the detail screen closes. Each call
        // fetches notes and rules again.
        super.onStart();
        // The list is emptied and the adapter told first, so rows from the previous fetch are not
        // shown again when the new results are appended.
        list.clear();
        adapter.notifyDataSetChanged();
        netData(user.getAccount());
        // The app version is passed with the rule request as the appVersion parameter.
        String version = Methodstatic.getVersion(this);
        initData(version);
    }

    private void initUi() {
        title_tv = (TextView) findViewById(R.id.title_tv);

        back_tv = (TextView) findViewById(R.id.back_tv);
        back_tv.setClickable(true);
        back_btn = (Button) findViewById(R.id.titleback_btn);
        back_btn.setOnClickListener(this);
        back_tv.setOnClickListener(this);

        name_tv = (TextView) findViewById(R.id.name_tv);

        jifen_tv = (TextView) findViewById(R.id.jifen_tv);
        icon_iv = (ImageView) findViewById(R.id.icon);

        icon_layout = (RelativeLayout) findViewById(R.id.icon_layout);

        rule_layout = (RelativeLayout) findViewById(R.id.rule_layout);

        rule_tv1 = (TextView) findViewById(R.id.rule_tv1);
        rule_tv2 = (TextView) findViewById(R.id.rule_tv2);
        rule_tv3 = (TextView) findViewById(R.id.rule_tv3);
        rule_tv4 = (TextView) findViewById(R.id.rule_tv4);
        rule_tv5 = (TextView) findViewById(R.id.rule_tv5);

        listView = (ListView) findViewById(R.id.listview);

        noyouji_layout = (LinearLayout) findViewById(R.id.noyouji_layout);

        write_btn = (Button) findViewById(R.id.write_btn);

        progressBar = (ProgressBar) findViewById(R.id.progressBar5);
        // The adapter holds the same list object that netData and delTravelNote modify, so
        // notifyDataSetChanged alone refreshes the rows.
        adapter = new MyLvAdapter(MyActivity.this, list);
        // tag 0 is points mode. Here the adapter is never attached, so fetched notes are not
        // displayed.
        if (tag == 0) {
            title_tv.setText("积分");
            ViewGroup.LayoutParams params = icon_iv.getLayoutParams();
            options = Methodstatic.getOptions(params.width / 2);
            // Shows the nickname, or the account when the nickname is empty.
            if (!TextUtils.isEmpty(user.getNickName())) {
                name_tv.setText(user.getNickName());
            } else {
                name_tv.setText(user.getAccount());
            }
            // When the stored score is empty, jifen_tv keeps whatever text the layout gives it.
            if (!TextUtils.isEmpty(user.getScoreNum())) {
                jifen_tv.setText(user.getScoreNum());
            }
            if (!TextUtils.isEmpty(user.getHeadImg())) {
                // The head image value is a path relative to the server's base location.
                imageLoader.displayImage("http://server.example/yms/" + user.getHeadImg(), icon_iv, options);
            }

        } else {
            title_tv.setText("我的游记");

            // Notes mode hides the avatar and rule blocks so that only the list or the empty state
            // remains.
            icon_layout.setVisibility(View.GONE);
            rule_layout.setVisibility(View.GONE);

            // The list is shown and the adapter attached only when the stored total parses to a
            // number above zero. For example, "3" shows the list, while "0", a negative value or
            // an empty total shows the empty-state layout.
            if (!TextUtils.isEmpty(user.getTravelNoteTotal())) {

                int count = Integer.parseInt(user.getTravelNoteTotal());
                if (count <= 0) {
                    listView.setVisibility(View.GONE);
                    noyouji_layout.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    listView.setAdapter(adapter);
                    noyouji_layout.setVisibility(View.GONE);
                }

            } else {
                listView.setVisibility(View.GONE);
                noyouji_layout.setVisibility(View.VISIBLE);
            }

        }

        // Found after the mode branch; it closes the activity in both modes.
        back_layout = (RelativeLayout) findViewById(R.id.back_layout);
        back_layout.setClickable(true);
        back_layout.setOnClickListener(this);

    }

    /**
     * Confirm starts the recall for deletePosition but leaves the popup open; delTravelNote
     * dismisses it only after the delete succeeds.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleback_btn:
            case R.id.back_tv:
            case R.id.back_layout:
                finish();
                break;
            case R.id.del_btn:
                popupWindow.dismiss();
                break;
            case R.id.sure_btn:
                recallTravelNote(user.getAccount(), list.get(deletePosition).getId(), deletePosition);
                break;
            default:
                break;
        }

    }

    /**
     * xutils网络获取json数据
     *
     * @param account
     */
    public void netData(String account) {
        // The notes request signs just "account=<account>" with the travel-note secret, because it
        // has a single parameter.
        HttpUtils httpUtils = new HttpUtils();
        // 阻止缓存数据
        httpUtils.configCurrentHttpCacheExpiry(0);
        String paramStr = "account=" + account;
        // 获得签名signature
        // 密钥
        String secret = "TRAVELNOTE_SIGN_SECRET";
        String signature = Methodstatic.getHmacSHA1(paramStr, secret);
        // 请求的json地址
        String path = "http://server.example:8080/yms/travelnoteapi.i?m=getTravelNoteByAccount&" + paramStr + "&signature=" + signature;
        // 发送网络请求
        httpUtils.send(HttpRequest.HttpMethod.GET, path, new RequestCallBack<String>() {
            // 网络请求成功
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("WriteFragment--->", responseInfo.result);

                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    // On success, null records are skipped and only records with status 1 are
                    // appended. The spinner is then hidden and the list refreshed.
                    if (json.getString("MsgCode").equals("000000")) {
                        Gson gson = new Gson();
                        JSONArray array = json.getJSONArray("MsgData");

                        for (int i = 0; i < array.length(); i++) {
                            Record record = gson.fromJson(array.getString(i), Record.class);
                            if (record == null) {
                                continue;
                            }
                            if (record.getStatus() == 1) {
                                list.add(record);
                            }
                        }

                        // Rows are appended to the list that onStart emptied, so one refresh shows
                        // the whole new result.
                        progressBar.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    } else {
                        // For an error code, the server's MsgText is shown through the application
                        // context.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(TripTogetherApplication.getInstance(), json.getString("MsgText"), Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                }
            }

            // 网络请求失败
            @Override
            public void onFailure(HttpException e, String msg) {
                // Transport failures hide the spinner and show a generic network message; the list
                // stays empty.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(TripTogetherApplication.getInstance(), "网络不可用", Toast.LENGTH_SHORT).show();
            }

        });

    }

    /**
     * A new instance is attached to each clickable row view. The row position is read from the
     * view's tag, which getView sets to an Integer.
     */
    class OnClick implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The intent is built before the switch but started only for the image, city and name
            // views.
            Intent intent = new Intent(MyActivity.this, ReadDetailActivity.class);
            int position = (Integer) v.getTag();
            switch (v.getId()) {
                case R.id.city_tv:
                case R.id.iv:
                case R.id.name_tv:
                    // Passes the note's id plus the whole Record, which therefore travels as a
                    // Serializable or Parcelable extra.
                    intent.putExtra("travelId", list.get(position).getId());
                    intent.putExtra("record", list.get(position));
                    startActivity(intent);
                    break;
                case R.id.delet_btn:
                    // Remembers the row for onClick's confirm case, then anchors the popup at the
                    // bottom centre of the activity's root layout.
                    deletePosition = position;
                    popupWindow.showAtLocation((View) findViewById(R.id.activity_my), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                default:
                    break;
            }

        }

    }

    // Lsitview的适配器
    public class MyLvAdapter extends BaseAdapter {
        // 服务器响应json数据解析之后的List
        List<Record> lists;

        /**
         * Used for the inflater and for reading the screen width when sizing cover images.
         */
        Context context;
        // LayoutInflater
        LayoutInflater inflater;
        ImageLoader loader;
        DisplayImageOptions options;
        DisplayImageOptions options1;

        /**
         * Keeps a reference to the caller's list, not a copy, so changes made by the activity show
         * up after a notify.
         */
        public MyLvAdapter(Context context, List<Record> lists) {
            this.context = context;
            this.lists = lists;
            inflater = LayoutInflater.from(context);
            loader = Methodstatic.getImageLoader();
            // Options for cover images, built with 0 passed to getOptions.
            options = Methodstatic.getOptions(0);
            options1 = Methodstatic.getOptions(44);
        }

        public int getCount() {
            return lists.size();
        }

        // 返回对应row的数据
        public Object getItem(int position) {
            return lists.get(position);
        }

        // 始终返回0
        public long getItemId(int position) {
            // Returns 0 for every row, so ids cannot tell rows apart.
            return 0;
        }

        // 返回每一row对应的view;
        public View getView(int position, View convertView, ViewGroup parent) {
            final Record record;
            ViewHolder holder = null;
            // A new row is inflated only when no recycled view is given; its child views are
            // cached in a ViewHolder stored as the row's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.readfragmentitem, null);
                // 获取组件
                holder.iv = (ImageView) convertView.findViewById(R.id.iv);
                holder.name = (TextView) convertView.findViewById(R.id.name_tv);
                holder.location = (TextView) convertView.findViewById(R.id.city_tv);
                holder.usericon = (ImageView) convertView.findViewById(R.id.usericon);
                holder.del_btn = (Button) convertView.findViewById(R.id.delet_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 需要显示的数据
            record = lists.get(position);
            // Tags are reset on every bind because a recycled row still carries the position it
            // last showed; OnClick reads these tags.
            holder.iv.setTag(position);
            holder.location.setTag(position);
            holder.name.setTag(position);
            holder.del_btn.setTag(position);
            holder.location.setOnClickListener(new OnClick());
            holder.name.setOnClickListener(new OnClick());
            holder.iv.setOnClickListener(new OnClick());
            // The delete button is always made visible here, since this list shows only the user's
            // own notes.
            holder.del_btn.setVisibility(View.VISIBLE);
            holder.del_btn.setOnClickListener(new OnClick());

            // The cover is sized to the full screen width at a 4:3 ratio. Division happens first:
            // width 1080 gives 1080 / 4 = 270, times 3 = 810; width 1079 gives 269 × 3 = 807.
            ViewGroup.LayoutParams para = holder.iv.getLayoutParams();
            int width = Methodstatic.getScreenWidth(context);
            int height = (width / 4) * 3;
            para.height = height;
            para.width = width;
            holder.iv.setLayoutParams(para);

            // 图片
            loader.displayImage("http://server.example/yms/" + record.getCoverPic(), holder.iv, options);
            // 地点
            holder.location.setText(record.getTravelCity());
            // Shows the author as "by <name>" only when a real name is present.
            if (!TextUtils.isEmpty(record.getRealName())) {
                holder.name.setText("by " + record.getRealName());
            }

            return convertView;
        }

        /**
         * viewholder view容器
         */
        public class ViewHolder {
            ImageView iv, usericon;
            TextView name, location;
            Button del_btn;

        }
    }

    /**
     * The row chosen by the last delete button tap. It is set in OnClick and read when the confirm
     * button is pressed.
     */
    int deletePosition;

    /**
     * First step of deletion: a signed GET with the sorted parameters account and travelNoteId.
     * Only MsgCode "000000" goes on to delTravelNote with the same account, id and position. An
     * error code shows MsgText, and an HTTP failure does nothing, so the popup stays open.
     */
    public void recallTravelNote(String account, String travelNoteId, int position) {
        HttpUtils httpUtils = new HttpUtils();
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        map.put("account", account);
        map.put("travelNoteId", travelNoteId);
        String paramStr = Methodstatic.generateParamStr(map);
        // 获得签名signature
        // 密钥
        String secret = "TRAVELNOTE_SIGN_SECRET";
        String signature = Methodstatic.getHmacSHA1(paramStr, secret);
        String path = "http://server.example:8080/yms/travelnoteapi.i?m=recallTravelNote&" + paramStr + "&signature=" + signature;

        httpUtils.send(HttpRequest.HttpMethod.GET, path, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("recall--->", responseInfo.result);
                try {
                    JSONObject jsonobject = new JSONObject(responseInfo.result);
                    // The success toast is shown before the delete request is even sent.
                    if (jsonobject.getString("MsgCode").equals("000000")) {
                        Toast.makeText(MyActivity.this, "撤回成功", Toast.LENGTH_SHORT).show();
                        delTravelNote(MyActivity.this, account, travelNoteId, position);
                    } else {
                        Toast.makeText(MyActivity.this, jsonobject.getString("MsgText"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException e, String msg) {

            }
        });

    }

    /**
     * Second step of deletion: a Volley POST that carries its parameters in the body. Each call
     * creates its own request queue.
     */
    public void delTravelNote(final Context context, final String account, final String travelNoteId, final int position) {
        new DBUtil(context);
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://server.example:8080/yms/travelnoteapi.i?m=delTravelNote",
                                                        new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("deltravelnote-------->", response);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("MsgCode").equals("000000")) {
                        Toast.makeText(TripTogetherApplication.getInstance(), "删除成功", Toast.LENGTH_SHORT).show();

                        // Removes the row at the position captured when confirm was pressed, then
                        // refreshes the list and closes the popup.
                        list.remove(position);
                        adapter.notifyDataSetChanged();
                        popupWindow.dismiss();

                    } else {
                        Toast.makeText(TripTogetherApplication.getInstance(), json.getString("MsgText"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError e) {
                // String.valueOf turns a null error message into "null", because Log does not
                // accept a null message.
                Log.i("---error------->", String.valueOf(e.getMessage()));
                Toast.makeText(context, "访问错误", Toast.LENGTH_SHORT).show();
            }

        }) {
            // Supplies the POST body: account, travelNoteId and a signature over their key-sorted
            // string. The signature is computed with getHmacSHA, not the getHmacSHA1 used by the
            // GET requests.
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                TreeMap<String, Object> treemap = new TreeMap<String, Object>();
                treemap.put("account", account);
                treemap.put("travelNoteId", travelNoteId);
                String str = Methodstatic.generateParamStr(treemap);
                map.put("account", account);
                map.put("travelNoteId", travelNoteId);
                map.put("signature", Methodstatic.getHmacSHA(str, "TRAVELNOTE_SIGN_SECRET"));
                return map;
            }
        };
        // Adding the request to the queue sends it; the listeners run later on the main thread.
        requestQueue.add(stringRequest);

    }

}
