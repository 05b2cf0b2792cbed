/*
 * Shows a paged list of accounts that the current user follows or that follow them, chosen by the
 * int extra "tit": 1 selects type "attention", and any other value selects "fans". getAttentions
 * fetches a page with a signed GET request and appends the parsed Fans to lists. MyAdapter shares
 * lists by reference, so notifyDataSetChanged is what makes new rows appear. Pulling from the end
 * advances startIndex by num and fetches the next page. Row actions go through createAttention: a
 * follow button in the fans list marks its row status 2, and in the followed list an item click
 * opens a popup whose confirm button sends status -1 and removes the row.
 */
package com.lx.triptogether;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.Fans;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

public class FsgzActivity extends AppCompatActivity implements View.OnClickListener {
    RelativeLayout back_layout;
    TextView title_tv,back_tv,tv1,tv2;
    Button back_btn;
    PullToRefreshListView listview;
    ImageView iv;
    MyAdapter adapter;
    /**
     * Mode read from the "tit" extra: 1 for the followed list, otherwise the fans list. The
     * adapter also reads it to pick which row widgets to show.
     */
    int tag;
    LinearLayout up_layout;

    ImageLoader loader;
    DisplayImageOptions options;
    /**
     * Offset of the last requested page. It starts at 0 with the first fetch of num rows and grows
     * by num on each pull, giving 0, 10, 20 and so on.
     */
    int startIndex = 0;
    int num = 10;
    UserBean user;
    List<Fans> lists = new ArrayList<>();
    PopupWindow popupWindow;
    /**
     * Row position of the last item click in the followed list, kept until the popup's confirm
     * button uses it; onClick subtracts one from it to index lists.
     */
    int index_qx;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fsgz);
        tag = getIntent().getIntExtra("tit",0);
        // user must be non-null here, since initUi and every request read user.getAccount().
        user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        loader = Methodstatic.getImageLoader();
        options = Methodstatic.getOptions(Methodstatic.dip2px(this,18));
        initUi();
        initPop();
    }

    private void initUi() {
        title_tv = (TextView)findViewById(R.id.title_tv);
        back_tv = (TextView)findViewById(R.id.back_tv);
        back_tv.setClickable(true);
        back_btn = (Button)findViewById(R.id.titleback_btn);
        back_btn.setOnClickListener(this);
        back_tv.setOnClickListener(this);
        back_layout = (RelativeLayout)findViewById(R.id.back_layout);
        back_layout.setClickable(true);
        back_layout.setOnClickListener(this);

        tv1 = (TextView)findViewById(R.id.tv1);
        tv2 = (TextView)findViewById(R.id.tv2);

        up_layout = (LinearLayout)findViewById(R.id.up_layout);
        // The empty-list hint stays hidden until a response without MsgData arrives while lists is
        // still empty, or until the last followed row is removed.
        up_layout.setVisibility(View.GONE);

        listview = (PullToRefreshListView)findViewById(R.id.listview);
        iv = (ImageView)findViewById(R.id.imageview);
        // Only the followed list sets the hint texts and image. Both modes fetch the first page at
        // offset 0 with 10 rows, matching the initial startIndex and num.
        if(tag == 1){
            title_tv.setText("我的关注");
            tv1.setText("您还没有关注任何人，马上去关注吧！");
            tv2.setText("给您的推荐");
            iv.setBackgroundResource(R.mipmap.gz3_03);
            getAttentions(user.getAccount(), "attention", 0, 10);
        }else{
            title_tv.setText("我的粉丝");
            getAttentions(user.getAccount(), "fans", 0, 10);
        }

        adapter = new MyAdapter(this,lists);
        listview.getRefreshableView().setAdapter(adapter);
        // Pulling only from the end means a refresh always loads the next page and never reloads
        // the first.
        listview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The offset is advanced before the request, for example from 10 to 20, and is not
                // rolled back if the request fails or returns no data.
                startIndex += num;
                if(tag == 1){
                    getAttentions(user.getAccount(), "attention", startIndex, num);
                }else{
                    getAttentions(user.getAccount(), "fans", startIndex, num);
                }
                // The refresh indicator is closed after one second whatever the request outcome;
                // onSuccess also closes it when rows arrive.
                listview.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listview.onRefreshComplete();
                    }
                }, 1000);
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The popup is only offered in the followed list; taps in the fans list do
                // nothing.
                if(tag == 1) {
                    index_qx = i;
                    popupWindow.showAtLocation((View) findViewById(R.id.activity_fsgz), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        });
    }

    // 自定义弹出框
    public void initPop(){
        // The popup is built once and reused for every row; the target row is read from index_qx
        // when the confirm button is pressed.
        popupWindow = new PopupWindow(this);

        View view = LayoutInflater.from(this).inflate(R.layout.pop_gz_layout, null);
        Button sure_btn = (Button) view.findViewById(R.id.sure_btn);
        Button del_btn = (Button) view.findViewById(R.id.del_btn);
        popupWindow.setContentView(view);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.white));
        popupWindow.setBackgroundDrawable(colorDrawable);
        // With a background drawable set, focus plus outside touches let a tap outside the popup
        // dismiss it without either button.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        sure_btn.setOnClickListener(this);
        del_btn.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        // The three back controls share one case, and the popup buttons were registered on this
        // same listener in initPop.
        switch (view.getId()){
            case R.id.titleback_btn:
            case R.id.back_tv:
            case R.id.back_layout:
                finish();
                break;
            case R.id.sure_btn:
                // Status -1 asks the server to drop the follow. index_qx is passed on unchanged,
                // and createAttention subtracts one again when it removes the row, so both steps
                // address the same lists index.
                createAttention(user.getAccount(), lists.get(index_qx - 1).getAccount(), -1, index_qx);
                popupWindow.dismiss();
                break;
            // The cancel button only closes the popup.
            case R.id.del_btn:
                popupWindow.dismiss();
                break;
        }
    }

    /**
     * Adapter over the activity's own lists reference, so rows added or removed by the activity
     * appear after notifyDataSetChanged. It also reads the outer tag, loader, options and user.
     */
    public class MyAdapter extends BaseAdapter{
        LayoutInflater inflater;
        List<Fans> lists;
        Context context;

        public MyAdapter(Context context,List<Fans> lists){
            this.context = context;
            this.lists = lists;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled: a new view gets a ViewHolder stored as its tag, and a reused view
            // gets that holder back.
            if(view == null){
                view = inflater.inflate(R.layout.fsgz_item,null);
                holder = new ViewHolder();
                holder.btn_head = (ImageView)view.findViewById(R.id.btn_head);
                holder.gz_btn = (Button)view.findViewById(R.id.gz_btn);
                holder.name_tv = (TextView)view.findViewById(R.id.name_tv);
                holder.gz_tv = (TextView)view.findViewById(R.id.gz_tv);
                holder.gz_tv1 = (TextView)view.findViewById(R.id.gz_tv1);
                view.setTag(holder);
            }else{
                holder = (ViewHolder)view.getTag();
            }
            final Fans fans = lists.get(i);
            // The display name falls back from nickname to real name to user code.
            if(!TextUtils.isEmpty(fans.getNickName())){
                holder.name_tv.setText(fans.getNickName());
            }else if(!TextUtils.isEmpty(fans.getRealName())){
                holder.name_tv.setText(fans.getRealName());
            }else{
                holder.name_tv.setText(fans.getUserCode());
            }
            // The head image path is relative and is joined to the server's image base before
            // loading.
            if(!TextUtils.isEmpty(fans.getHeadImg())){
                loader.displayImage("http://api.travel.example/yms/" + fans.getHeadImg(), holder.btn_head, options);
            }

            // Status 1 shows the follow button in the fans list and the gz_tv label in the
            // followed list. Status 2, which is set after a successful follow, shows gz_tv1 in
            // either mode.
            if(tag == 0 && fans.getStatus() == 1){
                holder.gz_btn.setVisibility(View.VISIBLE);
                holder.gz_tv.setVisibility(View.GONE);
                holder.gz_tv1.setVisibility(View.GONE);
            }else if(tag == 1 && fans.getStatus() == 1){
                holder.gz_btn.setVisibility(View.GONE);
                holder.gz_tv.setVisibility(View.VISIBLE);
                holder.gz_tv1.setVisibility(View.GONE);
            }else if(fans.getStatus() == 2){
                holder.gz_btn.setVisibility(View.GONE);
                holder.gz_tv.setVisibility(View.GONE);
                holder.gz_tv1.setVisibility(View.VISIBLE);
            }
            // A new listener is set on every bind so that it captures this row's Fans and
            // position. Status 1 requests a follow, and on success the row becomes status 2.
            holder.gz_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createAttention(user.getAccount(), fans.getAccount(), 1, i);
                }
            });

            return view;
        }

        public class ViewHolder{
            ImageView btn_head;
            TextView name_tv,gz_tv,gz_tv1;
            Button gz_btn;
        }
    }
    /**
     * Requests one page of "attention" or "fans" rows starting at startIndex. The parameters sit
     * in a TreeMap, so generateParamStr sees them in sorted key order, and the signature is an
     * HMAC-SHA1 of that same string.
     */
    public void getAttentions(String account,String type,int startIndex,int num){

        TreeMap<String,Object> map = new TreeMap<String,Object>();
        map.put("account", account);
        map.put("type",type);
        map.put("num", num);
        map.put("startIndex", startIndex);
        String url = "http://api.travel.example:8080/yms/attentionapi.i?m=getAttentions&" + Methodstatic.generateParamStr(map) + "&signature=" + Methodstatic.getHmacSHA1(Methodstatic.generateParamStr(map), "YOUR_SIGNATURE_SECRET");
        HttpUtils utils = new HttpUtils();
        // A cache expiry of 0 keeps xUtils from answering this GET from its cache, so each page is
        // fetched fresh.
        utils.configCurrentHttpCacheExpiry(0);
        utils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("attention->", responseInfo.result);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // A missing or null MsgData means there are no more rows. The empty hint is
                    // shown only if nothing has been loaded yet.
                    if(!jsonObject.isNull("MsgData")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("MsgData");
                        Gson gson = new Gson();
                        // Gson parses each array element into a Fans object, which is appended, so
                        // pages accumulate in request order.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Fans fans = gson.fromJson(jsonArray.getString(i), Fans.class);
                            lists.add(fans);
                        }
                        adapter.notifyDataSetChanged();
                        listview.onRefreshComplete();
                    }else{
                        if(lists.size() == 0){
                            up_layout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Sends a follow (status 1) or an unfollow (status -1) from fromUserAccount to toUserAccount.
     * num is a row position, used only to update lists on success.
     */
    public void createAttention(String fromUserAccount,String toUserAccount,final int status,final int num){
        TreeMap<String,Object> map = new TreeMap<String,Object>();
        map.put("fromUserAccount", fromUserAccount);
        map.put("toUserAccount", toUserAccount);
        map.put("status", status);
        // The parameter string is built once and reused for both the URL and its signature.
        String param = Methodstatic.generateParamStr(map);

        String url = "http://api.travel.example:8080/yms/attentionapi.i?m=createAttention&" + param + "&signature=" + Methodstatic.getHmacSHA1(param, "YOUR_SIGNATURE_SECRET");
        HttpUtils utils = new HttpUtils();
        utils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("attention-->", "attention->" + responseInfo.result);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // MsgCode "000000" is treated as success. Any other code shows the server's
                    // MsgText as a toast and leaves lists unchanged.
                    if(jsonObject.getString("MsgCode").equals("000000")){
                        if(status == -1){
                            // num - 1 mirrors the item-click position passed from onClick; for
                            // example, a click at position 3 removes lists index 2.
                            lists.remove(num - 1);
                            adapter.notifyDataSetChanged();
                            if(lists.size() == 0){
                                up_layout.setVisibility(View.VISIBLE);
                            }
                        }else{
                            // The follow button passes its getView position directly, so here num
                            // indexes lists without a shift.
                            Fans fans = lists.get(num);
                            fans.setStatus(2);
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        Toast.makeText(FsgzActivity.this, jsonObject.getString("MsgText"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
