/*
 * Shows the stored user's fans or the accounts they follow in a pull-to-refresh list, switched by
 * two radio buttons inside a view the caller supplies. initModule must run first: it finds the
 * views, installs the listeners, creates the adapter and requests the first page. Every load goes
 * through getAttentions, whose response callback appends to the one list shared by this class and
 * MyAdapter, so callers clear that list before asking for a first page. The fields startIndex and
 * tag carry the paging offset and the chosen tab from the radio listener to the pull-up handler,
 * and tapping a row opens ChatActivity for that person.
 */
package selbero;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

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
import com.lx.triptogether.R;
import com.lx.triptogether.TripTogetherApplication;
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

public class MenuItemView {

    private RadioGroup radioGroup;
    private RadioButton gz_rb, fs_rb;
    private View mView;
    Context context;
    /**
     * The same list instance is handed to MyAdapter, so rows added or cleared here show up after
     * notifyDataSetChanged.
     */
    List<Fans> lists = new ArrayList<>();
    MyAdapter adapter;
    private PullToRefreshListView listView;
    /**
     * User whose lists are shown; updatedata compares the stored user with it by account.
     */
    UserBean user;
    /**
     * Paging offset and page size: each pull-up moves startIndex by num, so with num 10 the
     * offsets go 0, 10, 20.
     */
    int startIndex = 0, num = 10;
    ImageLoader loader;
    DisplayImageOptions options;

    public MenuItemView(View mView, Context context) {
        this.mView = mView;
        this.context = context;
        // The loader and options are fetched once here and reused for every row's head image.
        loader = Methodstatic.getImageLoader();
        options = Methodstatic.getOptions(Methodstatic
                .dip2px(TripTogetherApplication.getInstance(), 18.0F));
    }

    /**
     * Selected tab, 0 for fans and 1 for attention, set by the radio listener and read on pull-up
     * to choose the list type.
     */
    int tag = 0;

    /**
     * 用户发生改变时
     */
    public void updatedata() {
        UserBean bean = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        // Reloads only when the account changed; a null stored user leaves the current user and
        // list as they are.
        if (bean != null && user != null) {
            if (!user.getAccount().equals(bean.getAccount())) {
                user = bean;
                showFans();
            }
        } else if (bean != null && user == null) {
            user = bean;
            showFans();
        }
    }

    /**
     * Shows the user's fans from their first page. Checking the fans button loads them once
     * through its listener (RadioGroup.check() would call it for each button it changes and once
     * more); when fans is already checked they are loaded here.
     */
    private void showFans() {
        if (!fs_rb.isChecked()) {
            fs_rb.setChecked(true);
        } else {
            startIndex = 0;
            lists.clear();
            adapter.notifyDataSetChanged();
            getAttentions(user.getAccount(), "fans", 0, num);
        }
    }

    /**
     * 初始化
     */
    public void initModule() {
        // Must run before updatedata or showFans, which use fs_rb and adapter set up here.
        user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        radioGroup = (RadioGroup) mView.findViewById(R.id.place_radiogroup);
        fs_rb = (RadioButton) mView.findViewById(R.id.fs_rb);
        gz_rb = (RadioButton) mView.findViewById(R.id.gz_rb);
        listView = (PullToRefreshListView) mView.findViewById(R.id.listview);
        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        Drawable bottomLine = context.getResources().getDrawable(
                                R.mipmap.bottom_line);
                        bottomLine.setBounds(0, 0, bottomLine.getMinimumWidth(),
                                bottomLine.getMinimumHeight());
                        Drawable bottomLineSelected = context.getResources().getDrawable(
                                R.mipmap.bottom_line_select);
                        bottomLineSelected.setBounds(0, 0, bottomLineSelected.getMinimumWidth(),
                                bottomLineSelected.getMinimumHeight());
                        // Both buttons get the plain underline first, then the checked one is
                        // given the selected underline below.
                        fs_rb.setCompoundDrawables(null, null, null, bottomLine);
                        gz_rb.setCompoundDrawables(null, null, null, bottomLine);
                        // Switching tabs restarts paging, so a later pull-up asks for offset 10 of
                        // the new list.
                        startIndex = 0;
                        switch (checkedId) {
                            case R.id.fs_rb:
                                tag = 0;
                                fs_rb.setCompoundDrawables(null, null, null,
                                        bottomLineSelected);
                                // Cleared before fetching because the response callback only
                                // appends.
                                lists.clear();
                                adapter.notifyDataSetChanged();
                                if (user != null) {
                                    getAttentions(user.getAccount(), "fans", 0, 10);
                                }
                                break;
                            case R.id.gz_rb:
                                tag = 1;
                                gz_rb.setCompoundDrawables(null, null, null,
                                        bottomLineSelected);
                                lists.clear();
                                adapter.notifyDataSetChanged();
                                if (user != null) {
                                    getAttentions(user.getAccount(), "attention", 0, 10);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
        // Initial load of the first fans page; its rows are appended when the response comes back.
        if (user != null) {
            lists.clear();
            getAttentions(user.getAccount(), "fans", 0, num);
        }
        adapter = new MyAdapter(context, lists);
        listView.getRefreshableView().setAdapter(adapter);
        // 只允许上拉加载更多
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Advances the offset before the request, e.g. from 0 to 10 so rows 10 to 19 are
                // appended after the first ten.
                startIndex += num;
                if (user != null) {
                    if (tag == 1) {
                        getAttentions(user.getAccount(), "attention", startIndex, num);
                    } else {
                        getAttentions(user.getAccount(), "fans", startIndex, num);
                    }
                }
                // Stops the pull indicator after one second whether or not a response arrives, as
                // onFailure does not stop it.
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
                // The code treats position 0 as a row ahead of the data, so the first fan is at
                // position 1 and list index position-1.
                Fans fans = lists.get(position-1);
                Intent intent = new Intent(MenuItemView.this.context, ChatActivity.class);
                // The chat screen receives the person's user code as target and their nickname as
                // title.
                intent.putExtra("targetId", fans.getUserCode());
                intent.putExtra("targetAppKey", "");
                intent.putExtra("convTitle", fans.getNickName());
                MenuItemView.this.context.startActivity(intent);
            }
        });

    }

    /**
     * Row adapter over the outer list; each row shows a name and a head image, with the follow
     * button and two texts hidden.
     */
    public class MyAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        List<Fans> lists;

        public MyAdapter(Context context, List<Fans> lists) {
            this.context = context;
            this.lists = lists;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is given; its child views are kept
            // in a ViewHolder tag so reuse skips findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fsgz_item, null);
                holder = new ViewHolder();
                holder.btn_head = (ImageView) convertView.findViewById(R.id.btn_head);
                holder.gz_btn = (Button) convertView.findViewById(R.id.gz_btn);
                holder.name_tv = (TextView) convertView.findViewById(R.id.name_tv);
                holder.gz_tv = (TextView) convertView.findViewById(R.id.gz_tv);
                holder.gz_tv1 = (TextView) convertView.findViewById(R.id.gz_tv1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Fans fans = lists.get(position);
            // Name falls back from nickname to real name to user code, whichever is first
            // non-empty.
            if (!TextUtils.isEmpty(fans.getNickName())) {
                holder.name_tv.setText(fans.getNickName());
            } else {
                if (!TextUtils.isEmpty(fans.getRealName())) {
                    holder.name_tv.setText(fans.getRealName());
                } else {
                    holder.name_tv.setText(fans.getUserCode());
                }
            }
            // A head image is requested only when the path is non-empty, by prefixing it with the
            // image base address.
            if (!TextUtils.isEmpty(fans.getHeadImg())) {
                loader.displayImage("http://api.example/yms/" + fans.getHeadImg(), holder.btn_head, options);
            }
            holder.gz_btn.setVisibility(View.GONE);
            holder.gz_tv.setVisibility(View.GONE);
            holder.gz_tv1.setVisibility(View.GONE);
            return convertView;
        }

        public class ViewHolder {
            ImageView btn_head;
            TextView name_tv;
            TextView gz_tv;
            TextView gz_tv1;
            Button gz_btn;
        }
    }

    /**
     * 获取粉丝或关注列表
     */
    public void getAttentions(final String account, String type, final int startIndex, int num) {
        // A TreeMap keeps the keys sorted (account, num, startIndex, type), and the same map is
        // passed both for the query string and for the HMAC-SHA1 signature.
        TreeMap<String, Object> treeMap = new TreeMap<>();
        treeMap.put("account", account);
        treeMap.put("type", type);
        treeMap.put("num", num);
        treeMap.put("startIndex", startIndex);
        String url = "http://api.example:8080/yms/attentionapi.i?m=getAttentions&" + Methodstatic.generateParamStr(treeMap) + "&signature=" + Methodstatic.getHmacSHA1(Methodstatic.generateParamStr(treeMap), "YOUR_SIGNING_KEY");
        HttpUtils utils = new HttpUtils();
        // Cache expiry zero keeps xUtils from answering a repeated GET for the same page from its
        // cache.
        utils.configCurrentHttpCacheExpiry(0);
        utils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("attention->", responseInfo.result);
                try {
                    JSONObject object = new JSONObject(responseInfo.result);
                    // Missing or null MsgData adds no rows, but the adapter is still notified and
                    // the refresh marked complete.
                    if (!object.isNull("MsgData")) {
                        JSONArray jsonArray = object.getJSONArray("MsgData");
                        Gson gson = new Gson();

                        // Each element is turned into a Fans with Gson and appended, so pages
                        // accumulate until a caller clears the list.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Fans fans = gson.fromJson(jsonArray.getString(i), Fans.class);
                            lists.add(fans);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }
}
