/*
 * Shows the signed-in user's profile header and a swipeable list of their travel notes, built from
 * local database records and records fetched from the server. onCreateView reads the saved user,
 * then initUI binds the views and the adapter and fills the header from that user. onStart
 * rebuilds the shared list each time the fragment starts: offline it shows every local record,
 * while online it holds back the local records that are not status 1 and lets netData append them
 * before the server's status-1 notes. The right-hand swipe button goes through RightClick, which
 * recalls, deletes on the server, or deletes locally, depending on the record's status and id.
 */
package frament;

import adapter.WriteLvAdapter;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bean.Record;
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
import com.lx.triptogether.CreateNotesActivity;
import com.lx.triptogether.LoginActivity;
import com.lx.triptogether.R;
import com.lx.triptogether.TripTogetherApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import dbUtils.DBUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

import view.SwipeListView;

/**
 * 我的页面的碎片fragment,包含我的游记列表
 */
public class WriteFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Root view inflated in onCreateView; initUI looks up every child through it, so it must be
     * assigned before initUI runs.
     */
    View view;
    // 写游记的列表
    SwipeListView myListview;
    //创建游记按钮
    Button createbtn;
    // 写游记的列表适配器
    WriteLvAdapter adapter;
    /**
     * Backing list handed by reference to the adapter, so each change here is followed by
     * notifyDataSetChanged; click positions from the list view index into it.
     */
    List<Record> list = new ArrayList<Record>();
    // 列表数据库管理类
    DBUtil dbUtil;
    //请求状态的progressbar
    ProgressBar progressBar;

    /**
     * Loader comes from Methodstatic; the display options are built only when the user has a head
     * image.
     */
    ImageLoader imagloader = Methodstatic.getImageLoader();
    DisplayImageOptions options;
    ImageView icon;
    UserBean user = null;
    /**
     * Stays empty when no user is saved, otherwise holds the user's account; onStart uses it for
     * both the local query and the server request.
     */
    String account = "";
    // 今天是何年
    TextView year_tv;
    // 今天是几月几日
    TextView date_tv;
    // 用户名
    TextView name_tv;
    // 性别
    TextView sex_tv;
    // 所在城市
    TextView location_tv;
    // 游记总篇数
    TextView numnote_tv;
    // 照片数量
    TextView numpic_tv;
    // 游记列表
    private List<Record> tempList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.write_fragment, null);
        // Read before initUI because initUI fills the header from this user and stops early when
        // it is null.
        user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        if (user != null) {
            account = user.getAccount();
        }
        initUI();
        // 今天的日期
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // 分离出日期的年月日
        String[] dateParts = date.split("-");
        year_tv.setText(dateParts[0]);
        date_tv.setText(dateParts[1] + "-" + dateParts[2]);
        return view;
    }

    private void initUI() {
        myListview = (SwipeListView) view.findViewById(R.id.listview);
        createbtn = (Button) view.findViewById(R.id.create_btn);
        dbUtil = new DBUtil(TripTogetherApplication.getInstance());
        // The adapter gets the list view's right view width so the swipe buttons match it, and a
        // RightClick to handle their taps.
        adapter = new WriteLvAdapter(getActivity(), myListview.getRightViewWidth(), list,
                new RightClick());
        adapter.setListView(myListview);
        createbtn.setOnClickListener(this);
        myListview.setOnItemClickListener(this);
        myListview.setAdapter(adapter);

        year_tv = (TextView) view.findViewById(R.id.year_tv);
        date_tv = (TextView) view.findViewById(R.id.date_tv);
        name_tv = (TextView) view.findViewById(R.id.username_tv);
        sex_tv = (TextView) view.findViewById(R.id.sex_tv);
        location_tv = (TextView) view.findViewById(R.id.location_tv);
        numnote_tv = (TextView) view.findViewById(R.id.numnote_tv);
        numpic_tv = (TextView) view.findViewById(R.id.numpic_tv);
        icon = (ImageView) view.findViewById(R.id.icon);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar4);
        // With no saved user the list and button still work, but the header keeps its layout
        // defaults.
        if (user == null) {
            return;
        }
        if (!TextUtils.isEmpty(user.getHeadImg())) {

            // The rounding radius is half the icon's layout width, so a square icon shows as a
            // circle; for example, a width of 120 px gives a radius of 60.
            options = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new RoundedBitmapDisplayer(icon.getLayoutParams().width / 2))
                    .build();
            // The stored head image value is a path appended to the server's base address.
            imagloader.displayImage("http://app.example/yms/"
                    + user.getHeadImg(), icon, options);
        }

        if (!TextUtils.isEmpty(user.getRealName())) {
            name_tv.setText(user.getRealName());
        }
        // Sex codes are "0" for female, "1" for male and "-1" for unknown; any other value leaves
        // the text view unchanged.
        if (user.getSex() != null) {
            if (user.getSex().equals("0"))
                sex_tv.setText("女");
            else if (user.getSex().equals("1"))
                sex_tv.setText("男");
            else if (user.getSex().equals("-1"))
                sex_tv.setText("未知");
        }
        if (!TextUtils.isEmpty(user.getTravelNoteTotal())) {
            numnote_tv.setText(user.getTravelNoteTotal());
        }
        if (!TextUtils.isEmpty(user.getImgTotal())) {
            numpic_tv.setText(user.getImgTotal());
        }
        if (!TextUtils.isEmpty(user.getNowCity())) {
            location_tv.setText(user.getNowCity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the fragment becomes visible, so the list is cleared first to
        // keep records from being added twice.
        progressBar.setVisibility(View.VISIBLE);
        list.clear();
        tempList = dbUtil.queryRecord(account);
        // Offline, every local record is shown, including status-1 ones.
        if (!Methodstatic.checkNet(TripTogetherApplication.getInstance())) {
            progressBar.setVisibility(View.GONE);
            list.addAll(tempList);
            tempList.clear();
            adapter.notifyDataSetChanged();
            Toast.makeText(TripTogetherApplication.getInstance(), "网络不可用", Toast.LENGTH_SHORT).show();
        } else {
            // Online, status-1 local records are dropped because the server supplies them, and the
            // rest wait in tempList for netData's callback. For example, local [A status 0, B
            // status 1] leaves tempList [A]; if the server returns B, list becomes [A, B].
            List<Record> relist = new ArrayList<Record>();
            for (Record record : tempList) {
                if (record.getStatus() == 1) {
                    relist.add(record);
                }
            }
            //剔除状态为1的本地游记,改由网络数据获取
            tempList.removeAll(relist);
            netData(account);
        }
        // Runs as soon as netData has sent its request, before any of its callbacks.
        progressBar.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_btn:
                Intent intent = new Intent();
                // Without a saved user, the create button opens the login screen instead of the
                // note editor.
                if (user != null) {
                    intent.setClass(getActivity(), CreateNotesActivity.class);
                } else {
                    intent.setClass(getActivity(), LoginActivity.class);
                }
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only records with a status other than 0 show this toast; tapping a status-0 record does
        // nothing here.
        if (list.get(position).getStatus() != 0) {
            Toast.makeText(TripTogetherApplication.getInstance(), "游记已完结", Toast.LENGTH_SHORT).show();
        }
    }

    // 右边按钮点击事件
    class RightClick implements WriteLvAdapter.IOnItemRightClickListener {
        @Override
        public void onRightClick(View v, int position) {
            // Chooses one of three actions: recall for status 1, a server delete when the record
            // has a server id, or a local-only delete by idFlag.
            Record info = list.get(position);
            String idFlag = info.getIdFlag();
            if (info.getStatus() == 1) {
                recallTravelNote(user.getAccount(), info.getId(), position);
            } else {
                if (info.getId() != null) {
                    delTravelNote(TripTogetherApplication.getInstance(),
                            user.getAccount(), info.getId(), position);
                } else {
                    // The row is removed from the list only when the local delete reports success.
                    if (dbUtil.deleteRecord(idFlag)) {
                        list.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    /**
     * 删除游记
     */
    public void delTravelNote(final Context ct, final String account, final String travelNoteId,
                              final int position) {
        // Uses its own DBUtil built from the given context, separate from the field.
        final DBUtil dbUtil = new DBUtil(ct);
        // 声明请求队列
        RequestQueue queue = Volley.newRequestQueue(ct);
        // Volley POST whose form fields come from getParams below; the callbacks run on the main
        // thread, so they may update the list and adapter directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "http://app.example:8080/yms/travelnoteapi.i?m=delTravelNote",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("deltravelnote-------->", response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            // "000000" is the success code; any other code shows the server's
                            // MsgText.
                            if (obj.getString("MsgCode").equals("000000")) {
                                //更新数据库中游记的状态
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("status", 0);
                                dbUtil.updateData("travelnote", map, "travelNoteId", travelNoteId);
                                // 根据id删除在本地数据库对应游记的信息
                                boolean ok = dbUtil.deleteRecordByTravelNoteId(list.get(position).getId());
                                if (ok) {
                                    list.remove(position);
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(TripTogetherApplication.getInstance(), obj.getString("MsgText"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("---error------->", String.valueOf(error.getMessage()));
                Toast.makeText(ct, "访问错误", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                // TreeMap keeps keys sorted, so the signed string always has account before
                // travelNoteId; the plain fields are sent alongside the signature built from it.
                TreeMap<String, Object> treemap = new TreeMap<String, Object>();

                treemap.put("account", account);
                treemap.put("travelNoteId", travelNoteId);
                String paramStr = Methodstatic.generateParamStr(treemap);
                map.put("account", account);
                map.put("travelNoteId", travelNoteId);
                map.put("signature", Methodstatic.getHmacSHA(paramStr, "YOUR_SIGNING_KEY"));
                return map;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * 请求我的游记的数据
     */
    public void netData(String account) {
        HttpUtils utils = new HttpUtils();
        // A cache expiry of 0 makes each fetch go to the server instead of reusing an earlier
        // response.
        utils.configCurrentHttpCacheExpiry(0);
        // The signature covers exactly the string "account=" plus the account, and it is appended
        // as the last query parameter.
        String paramStr = "account=" + account;
        String query = paramStr + "&signature=" + Methodstatic.getHmacSHA1(paramStr, "YOUR_SIGNING_KEY");
        String url = "http://app.example:8080/yms/travelnoteapi.i?m=getTravelNoteByAccount&" + query;
        utils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("WriteFragment--->", responseInfo.result);
                // Local records held back in onStart are added first, so they come before the
                // server's notes whether or not the server's reply is usable.
                list.addAll(tempList);
                tempList.clear();
                adapter.notifyDataSetChanged();
                try {
                    JSONObject obj = new JSONObject(responseInfo.result);
                    if (obj.getString("MsgCode").equals("000000")) {
                        JSONArray arr = obj.getJSONArray("MsgData");
                        Gson gson = new Gson();
                        for (int i = 0; i < arr.length(); i++) {
                            Record info = gson.fromJson(arr.getString(i), Record.class);
                            // Only status-1 notes are taken from the server; the other statuses
                            // come from the local records added above.
                            if (null != info && info.getStatus() == 1) {
                                tempList.add(info);
                            }
                        }
                        Log.i("size--->", tempList.size() + "");
                        list.addAll(tempList);
                        progressBar.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        tempList.clear();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(TripTogetherApplication.getInstance(),
                                obj.getString("MsgText"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // When the request fails, the held-back local records are still shown, so the list
                // is not left empty.
                progressBar.setVisibility(View.GONE);
                list.addAll(tempList);
                tempList.clear();
                adapter.notifyDataSetChanged();
                Toast.makeText(TripTogetherApplication.getInstance(), "网络不可用", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 撤回游记
     */
    public void recallTravelNote(String account, final String travelNoteId,
                                 final int position) {
        HttpUtils utils = new HttpUtils();
        // Signed the same way as in delete: the sorted key string, then a signature parameter
        // computed from it.
        TreeMap<String, Object> treemap = new TreeMap<String, Object>();
        treemap.put("account", account);
        treemap.put("travelNoteId", travelNoteId);
        String paramStr = Methodstatic.generateParamStr(treemap);
        String query = paramStr + "&signature=" + Methodstatic.getHmacSHA1(paramStr, "YOUR_SIGNING_KEY");
        String url = "http://app.example:8080/yms/travelnoteapi.i?m=recallTravelNote&" + query;
        utils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("recall--->", responseInfo.result);
                JSONObject obj;
                String msgCode;
                try {
                    obj = new JSONObject(responseInfo.result);
                    msgCode = obj.getString("MsgCode");
                    if (msgCode.equals("000000")) {
                        Toast.makeText(TripTogetherApplication.getInstance(), "撤回成功", Toast.LENGTH_SHORT).show();
                        // After a successful recall the record's status becomes 0 in memory and in
                        // the database, so the next onStart keeps it as a local record instead of
                        // dropping it.
                        Record info = list.get(position);
                        info.setStatus(0);
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("status", info.getStatus());
                        dbUtil.updateRecord(map, "travelNoteId", info.getId());
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(TripTogetherApplication.getInstance(),
                                obj.getString("MsgText"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
            }
        });
    }
}
