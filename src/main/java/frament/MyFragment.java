/*
 * Builds the signed-in user's "my" page: it binds the views once, then on each start refreshes the
 * account from the server before drawing the header. onCreateView runs initUi first, which binds
 * every view, fills the visited-city list from the local database and sends all clicks to onClick.
 * onStart reads the cached user and, if there is one, signs in again by third-party token
 * (other_login) or by stored account and password (login). A successful reply is written to
 * preferences and drawn by initData. The `user` field is the shared signed-in flag: the click
 * handlers check it and logout clears it.
 */
package frament;

import adapter.HistoryLvAdapter;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.CityModel;
import bean.OtherLoginBean;
import bean.UserBean;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.im.android.api.JMessageClient;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lx.triptogether.CollectActivity;
import com.lx.triptogether.Danwei_MoneyActivity;
import com.lx.triptogether.FsgzActivity;
import com.lx.triptogether.HistoryMerchantActivity;
import com.lx.triptogether.LoginActivity;
import com.lx.triptogether.MsgActivity;
import com.lx.triptogether.MyActivity;
import com.lx.triptogether.MyInformationActivity;
import com.lx.triptogether.NotifyActivity;
import com.lx.triptogether.R;
import com.lx.triptogether.TripTogetherApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import dbUtils.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

import view.MyListview;

import renmerix.DialogUtils;

/**
 * Serves as the click listener for every bound control and as the item listener for the history
 * list, so both switches dispatch on view ids.
 */
public class MyFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Header counter blocks; onClick opens the detail screens for these only while `user` is
     * non-null.
     */
    LinearLayout jifen_layout, youji_layout, dianping_layout,
            fensi_layout, guanzhu_layout;
    View view;
    Button btn_login, btn_exit, msg_btn, btn_danwei, btn_money, btn_notify,
            titleback_btn;
    private ImageView btn_head;
    RelativeLayout history_relativelayout, city_relalayout, hotel_relalayout,
            food_relalayout, sign_relalayout, shopping_relalayout,
            travel_relalayout, money, danwei;
    TextView tv_jifen, tv_danwei, tv_dengji, tv_youji, tv_dianping, tv_photo,
            tv_foodnum, tv_shopnum, tv_signnum, tv_notenum, tv_citynum,
            tv_hotelnum, user_name, title_tv, back_tv, tv_version;
    private static final int PERSON_INFO = 1;// 编辑个人信息的请求码
    private static final int DANWEI_REQUESTCODE = 2;// 单位请求码
    private static final int MONEY_REQUESTCODE = 3;// 货币请求码

    MyListview lv;
    HistoryLvAdapter historyAdapter;

    /**
     * The same list object is handed to HistoryLvAdapter, so getHistoryCity refills it in place;
     * assigning a new list here would leave the adapter showing the old one. onItemClick also
     * indexes it by row position.
     */
    List<CityModel> cityList = new ArrayList<CityModel>();
    private DBUtil dbUtil;
    int[] pic_citys = new int[]{R.mipmap.history1,
            R.mipmap.history2, R.mipmap.history3, R.mipmap.history4,
            R.mipmap.history5, R.mipmap.history6, R.mipmap.history7,
            R.mipmap.history8, R.mipmap.history9, R.mipmap.history10,
            R.mipmap.history11, R.mipmap.history12, R.mipmap.history13,
            R.mipmap.history14, R.mipmap.history15, R.mipmap.history16,
            R.mipmap.history17, R.mipmap.history18, R.mipmap.history19,
            R.mipmap.history20};

    /**
     * Cached copy of the signed-in user; null means signed out. It is set in initUi, onStart and
     * initData, and cleared by the logout confirmation.
     */
    private UserBean user;
    private ImageLoader loader;
    /**
     * Rebuilt on each head-image load because it depends on the current width of the head view.
     */
    private DisplayImageOptions options;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.my_fragment, null);
        // The loader must be set before initData runs, since initData uses it to show the head
        // image.
        loader = Methodstatic.getImageLoader();
        // Binds every view field; onStart and the network callbacks later write to these views, so
        // this has to run first.
        initUi();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, so a sign-in or sign-out made on another screen shows up when
        // the page returns.
        user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        OtherLoginBean bean = SharedPreferencesUtils.getBean(TripTogetherApplication.getInstance(), "otherbean");
        // A stored third-party record under "otherbean" takes precedence over password login. With
        // either route the header is filled only when the reply arrives. With no cached user, only
        // the login button is made visible.
        if (user!=null){
            if (bean!=null){
                other_login(bean, getActivity());
            }else {
                login();
            }
        }else{
            btn_login.setVisibility(View.VISIBLE);
        }

    }
    /** 其他账户登录*/
    public void other_login(OtherLoginBean bean, final Context context) {
        // A new client per call, with cache expiry 0 so a repeated sign-in request is sent to the
        // server and not answered from the HTTP cache.
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        // TreeMap keeps the keys in ascending order: access_token, clientType, openid,
        // sourceRegType, sourceType. The one map feeds both the signed string and the request
        // body, so they hold the same keys.
        TreeMap<String , Object> map = new TreeMap<>();
        map.put("access_token",bean.getToken());
        map.put("openid",bean.getUid());
        map.put("sourceType","1");
        map.put("sourceRegType",bean.getType());
        map.put("clientType","android");
        // Every parameter must be put into the map before this line; a key added later would reach
        // the body but would not be part of the signed string.
        String paramStr = Methodstatic.generateParamStr(map);
        String signature = Methodstatic.getHmacSHA(paramStr, "YOUR_SIGNING_KEY");
        String loginurl = "http://api.example:8080/yms/userapi.i?m=thirdPartyLogin";
        RequestParams params = Methodstatic.generateBodyParams(map, signature);

        // The reply is parsed as JSON. A JSONException is only printed, so a malformed reply
        // leaves the page as it was.
        http.send(HttpRequest.HttpMethod.POST, loginurl, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("otherlogin--->", responseInfo.result);
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    // Only this fixed MsgCode counts as a signed-in reply; any other code shows
                    // the server's MsgText as a toast.
                    if (json.getString("MsgCode").equals("000000")) {
                        JSONObject msgData = json.getJSONObject("MsgData");
                        // The user JSON is stored first, and initData then reads it back from
                        // preferences, so the screen always shows the stored copy.
                        if (msgData.has("user")) {
                            SharedPreferencesUtils.setUser(context,msgData.getString("user"));
                            initData();
                        }
                        // The questions payload is saved separately and does not depend on whether
                        // a user object came back.
                        if (msgData.has("questions")){
                            SharedPreferencesUtils.setUserInfoString(TripTogetherApplication.getInstance(),msgData.getString("questions"));
                        }
                    } else {
                        Toast.makeText(context, json.getString("MsgText"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // On network failure this route only shows a toast; unlike login(), it does not
                // call initData.
                Toast.makeText(context, "访问网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Draws the header from the user stored in preferences and toggles the login/logout buttons.
     * Both sign-in callbacks call it after saving a fresh user.
     */
    public void initData() {
        user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        if (user!=null) {
            // Name fallback is nickname, then real name, then account. The checks are for null
            // only, so an empty nickname still wins and shows blank.
            if (user.getNickName()!=null){
                user_name.setText(user.getNickName());
            }else if(user.getRealName()!=null){
                user_name.setText(user.getRealName());
            }else {
                user_name.setText(user.getAccount());
            }
            btn_login.setVisibility(View.GONE);
            btn_exit.setVisibility(View.VISIBLE);
            // Sets a local head image first; it stays if there is no head image path.
            btn_head.setImageResource(R.mipmap.icon_backgrand);
            // Each counter is overwritten only when the server value is non-empty; otherwise the
            // view keeps its previous text.
            if (!TextUtils.isEmpty(user.getScoreNum())) {
                tv_jifen.setText(user.getScoreNum());
            }

            // Unlike the other counters, this one is written with no emptiness check; the
            // concatenation turns the returned value into text.
            tv_dengji.setText(user.getFansTotal()+"");
            if (!TextUtils.isEmpty(user.getTravelNoteTotal())) {
                tv_youji.setText(user.getTravelNoteTotal());
            }
            if (!TextUtils.isEmpty(user.getCommentTotal())) {
                tv_dianping.setText(user.getCommentTotal());
            }
            if (!TextUtils.isEmpty(user.getAttentionTotal())) {
                tv_photo.setText(user.getAttentionTotal());
            }
             /*用户信息*/
            if (!TextUtils.isEmpty(user.getFavHotelTotal())) {
                tv_hotelnum.setText("+" + user.getFavHotelTotal());
            }
            if (!TextUtils.isEmpty(user.getFavFootTotal())) {
                tv_foodnum.setText("+" + user.getFavFootTotal());
            }
            if (!TextUtils.isEmpty(user.getFavShoppingTotal())) {
                tv_shopnum.setText("+" + user.getFavShoppingTotal());
            }
            if (!TextUtils.isEmpty(user.getFavViewTotal())) {
                tv_signnum.setText("+" + user.getFavViewTotal());
            }
            if (!TextUtils.isEmpty(user.getFavTravelNoteTotal())) {
                tv_notenum.setText("+" + user.getFavTravelNoteTotal());
            }
            if (!TextUtils.isEmpty(user.getHeadImg())) {
                // Passes half of the head view's layout width using integer division, for example
                // 150 px gives 75 and 151 px also gives 75.
                options = Methodstatic.getOptions(btn_head.getLayoutParams().width / 2);
                // The stored head image value is a relative path and is appended to a fixed base
                // address before loading.
                loader.displayImage("http://api.example/yms/" + user.getHeadImg(), btn_head, options);
            }
        }else {
            btn_login.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Only the history list is handled. The tapped row's city code goes to
        // HistoryMerchantActivity as the "cityCode" extra.
        switch (parent.getId()) {
            case R.id.history_lv:
                Intent intent = new Intent(getActivity(),
                        HistoryMerchantActivity.class);
                intent.putExtra("cityCode", cityList.get(position).getCityCode());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    public void initUi() {
        // The database helper must exist before getHistoryCity runs near the end of this method.
        dbUtil = new DBUtil(TripTogetherApplication.getInstance());
        user=SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        // The message button reuses the shared title bar's search_iv id, and onClick handles it
        // under that id.
        msg_btn = (Button) view.findViewById(R.id.search_iv);
        msg_btn.setBackgroundResource(R.mipmap.msg);
        msg_btn.setOnClickListener(this);

        btn_login = (Button) view.findViewById(R.id.btn_login);
        btn_head= (ImageView) view.findViewById(R.id.btn_head);
        btn_exit = (Button) view.findViewById(R.id.btn_exit);
        btn_danwei = (Button) view.findViewById(R.id.right_btn);
        btn_money = (Button) view.findViewById(R.id.right_money_btn);
        btn_notify = (Button) view.findViewById(R.id.notify_btn);

        title_tv = (TextView) view.findViewById(R.id.title_tv);
        back_tv = (TextView) view.findViewById(R.id.back_tv);
        titleback_btn = (Button) view.findViewById(R.id.titleback_btn);
        // The shared title bar is reused here with its back controls hidden.
        title_tv.setText("我的");
        back_tv.setVisibility(View.GONE);
        titleback_btn.setVisibility(View.GONE);
        user_name= (TextView) view.findViewById(R.id.user_name);
        history_relativelayout = (RelativeLayout) view
                .findViewById(R.id.history_relativelayout);
        city_relalayout = (RelativeLayout) view
                .findViewById(R.id.city_relativrlayout);
        hotel_relalayout = (RelativeLayout) view
                .findViewById(R.id.hotel_relativrlayout);
        food_relalayout = (RelativeLayout) view
                .findViewById(R.id.food_relativrlayout);
        sign_relalayout = (RelativeLayout) view
                .findViewById(R.id.sign_relativrlayout);
        shopping_relalayout = (RelativeLayout) view
                .findViewById(R.id.shopping_relativrlayout);
        travel_relalayout = (RelativeLayout) view
                .findViewById(R.id.travel_relativrlayout);
        tv_version = (TextView) view.findViewById(R.id.nowversion_btn);
        // 版本
        Context context = TripTogetherApplication.getInstance();
        // Reads the installed version name for display. If the package lookup fails, the exception
        // is printed and the text stays as in the layout.
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String version = packageInfo.versionName;
            tv_version.setText("本机版本："+version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 货币
        money = (RelativeLayout) view.findViewById(R.id.money);
        // 单位选择
        danwei = (RelativeLayout) view.findViewById(R.id.unit);

        money.setOnClickListener(this);
        danwei.setOnClickListener(this);
        travel_relalayout.setOnClickListener(this);
        shopping_relalayout.setOnClickListener(this);
        sign_relalayout.setOnClickListener(this);
        food_relalayout.setOnClickListener(this);
        hotel_relalayout.setOnClickListener(this);
        city_relalayout.setOnClickListener(this);
        btn_notify.setOnClickListener(this);
        btn_money.setOnClickListener(this);
        btn_danwei.setOnClickListener(this);
        btn_head.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        btn_exit.setOnClickListener(this);
         // Hidden until initData finds a signed-in user and shows it.
         btn_exit.setVisibility(View.GONE);

        lv = (MyListview) view.findViewById(R.id.history_lv);
        // The adapter receives cityList itself, which is why getHistoryCity mutates that list
        // instead of replacing it.
        historyAdapter = new HistoryLvAdapter(getActivity(), cityList);
        lv.setAdapter(historyAdapter);
        lv.setOnItemClickListener(this);

        // 右边布局
        tv_danwei = (TextView) view.findViewById(R.id.right_tv);
        tv_dengji = (TextView) view.findViewById(R.id.tv_dengji);
        tv_youji = (TextView) view.findViewById(R.id.tv_youji);
        tv_jifen = (TextView) view.findViewById(R.id.tv_jifen);
        tv_dianping = (TextView) view.findViewById(R.id.tv_dianping);
        tv_photo = (TextView) view.findViewById(R.id.tv_photo);
        tv_citynum = (TextView) view.findViewById(R.id.num_item);
        tv_hotelnum = (TextView) view.findViewById(R.id.hotlenum_item);
        tv_foodnum = (TextView) view.findViewById(R.id.foodnum_item);
        tv_signnum = (TextView) view.findViewById(R.id.signnum_item);
        tv_shopnum = (TextView) view.findViewById(R.id.shoppingnum_item);
        tv_notenum = (TextView) view.findViewById(R.id.travelnum_item);
        // This call needs the adapter and history_relativelayout to be bound already, so it cannot
        // move above the list setup.
        getHistoryCity();

        // 个人中心布局
        jifen_layout = (LinearLayout) view.findViewById(R.id.jifen_layout);
        youji_layout = (LinearLayout) view.findViewById(R.id.youji_layout);
        dianping_layout = (LinearLayout) view.findViewById(R.id.dianping_layout);
        fensi_layout = (LinearLayout) view.findViewById(R.id.fensi_layout);
        guanzhu_layout = (LinearLayout) view.findViewById(R.id.guanzhu_layout);

        jifen_layout.setOnClickListener(this);
        youji_layout.setOnClickListener(this);
        dianping_layout.setOnClickListener(this);
        fensi_layout.setOnClickListener(this);
        guanzhu_layout.setOnClickListener(this);
        // 有未读消息时切换消息图标
        if (!TextUtils.isEmpty(SharedPreferencesUtils.getMsgInfo(getActivity()))) {
            msg_btn.setBackgroundResource(R.mipmap.msg1);
        }
    }

    // 获取历史城市
    public void getHistoryCity() {
        // Clears and refills the list in place. When the database returns null or an empty list,
        // the whole history section is hidden, and this method never makes it visible again.
        cityList.clear();
        List<CityModel> cities = dbUtil.getCityFromHistory();
        if (cities != null && cities.size() != 0) {
            cityList.addAll(cities);
            historyAdapter.notifyDataSetChanged();
        } else {
            history_relativelayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Central dispatcher for every registered control; ids with no case fall to default and do
        // nothing.
        switch (v.getId()) {
            case R.id.btn_login:

                Intent intent1 = new Intent().setClass(getActivity(), LoginActivity.class);
                startActivity(intent1);
                break;
            case R.id.btn_head:
                // Checks preferences directly instead of the `user` field. Signed-out users go to
                // login; signed-in users open profile editing for a result.
                if (SharedPreferencesUtils.getUser(TripTogetherApplication
                        .getInstance()) == null) {
                    Intent intent2 = new Intent().setClass(getActivity(), LoginActivity.class);
                    startActivity(intent2);
                } else {
                    intent = new Intent(getActivity(),
                            MyInformationActivity.class);
                    startActivityForResult(intent, PERSON_INFO);
                }

                break;
            // The four header blocks do nothing when signed out. Points and notes open MyActivity
            // with "tit" 0 and 1; fans and follows open FsgzActivity with "tit" 0 and 1.
            case R.id.jifen_layout:
                if (user!=null) {
                    Intent intent3 = new Intent(getActivity(), MyActivity.class);
                    intent3.putExtra("tit", 0);
                    startActivity(intent3);
                }
                break;
            case R.id.youji_layout:
                if (user!=null) {
                    Intent intent4 = new Intent(getActivity(), MyActivity.class);
                    intent4.putExtra("tit", 1);
                    startActivity(intent4);
                }
                break;
            case R.id.fensi_layout:
                if (user!=null) {
                    Intent intent5 = new Intent(getActivity(), FsgzActivity.class);
                    intent5.putExtra("tit", 0);
                    startActivity(intent5);
                }
                break;
            case R.id.guanzhu_layout:
                if (user!=null) {
                    Intent intent6 = new Intent(getActivity(), FsgzActivity.class);
                    intent6.putExtra("tit", 1);
                    startActivity(intent6);
                }
                break;
            // Each favourites row requires a user and opens CollectActivity with its own "sort":
            // city 0, hotel 1, food 2, sights 3, shopping 4, travel notes 5. Only hotel, food,
            // sights and shopping also send "category".
            case R.id.city_relativrlayout:
                if (user == null) {
                    Toast.makeText(TripTogetherApplication.getInstance(),"请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent7 = new Intent(getActivity(), CollectActivity.class);
                    intent7.putExtra("sort", 0);
                    startActivity(intent7);
                }
                break;
            case R.id.food_relativrlayout:
                if (user == null) {
                    Toast.makeText(TripTogetherApplication.getInstance(),
                            "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent8 = new Intent(getActivity(),
                            CollectActivity.class);
                    intent8.putExtra("sort", 2);
                    intent8.putExtra("category", "cate");
                    startActivity(intent8);
                }
                break;
            case R.id.hotel_relativrlayout:
                if (user == null) {
                    Toast.makeText(TripTogetherApplication.getInstance(),
                            "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent9 = new Intent(getActivity(),
                            CollectActivity.class);
                    intent9.putExtra("sort", 1);
                    intent9.putExtra("category", "hotel");
                    startActivity(intent9);
                }
                break;
            case R.id.sign_relativrlayout:
                if (user == null) {
                    Toast.makeText(TripTogetherApplication.getInstance(),
                            "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent9 = new Intent(getActivity(),
                            CollectActivity.class);
                    intent9.putExtra("sort", 3);
                    intent9.putExtra("category", "view");
                    startActivity(intent9);
                }
                break;
            case R.id.travel_relativrlayout:
                if (user == null) {
                    Toast.makeText(TripTogetherApplication.getInstance(),
                            "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent10 = new Intent(getActivity(),
                            CollectActivity.class);
                    intent10.putExtra("sort", 5);
                    startActivity(intent10);
                }
                break;
            case R.id.shopping_relativrlayout:
                if (user == null) {
                    Toast.makeText(TripTogetherApplication.getInstance(),
                            "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent11 = new Intent(getActivity(),
                            CollectActivity.class);
                    intent11.putExtra("sort", 4);
                    intent11.putExtra("category", "shop");
                    startActivity(intent11);
                }
                break;
            // Unit and currency settings share Danwei_MoneyActivity, told apart by "sort" 1 or 2,
            // and need no sign-in.
            case R.id.unit:
                intent = new Intent(getActivity(), Danwei_MoneyActivity.class);
                intent.putExtra("sort", 1);
                startActivity(intent);
                break;
            case R.id.money:
                intent = new Intent(getActivity(), Danwei_MoneyActivity.class);
                intent.putExtra("sort", 2);
                startActivity(intent);
                break;
            case R.id.notify_btn:
                // 消息通知
                intent = new Intent(getActivity(), NotifyActivity.class);
                startActivity(intent);
                break;
            // Logout is done only after the confirm button of a two-button dialog; cancel just
            // closes it.
            case R.id.btn_exit:
                // 退出登录
                DialogUtils.show_twoButton_dialog(getActivity(), "提示", "确定退出当前账号？",
                        "确定", "取消", true, new DialogUtils.BtnClick_callback() {
                            @Override
                            public void onBtn1Click(String msg) {
                                // 确定
                                DialogUtils.dismiss_dialog();
                                // Clears the stored user, password, questions and third-party
                                // record. Clearing the third-party record also stops onStart from
                                // retrying other_login on the next start.
                                SharedPreferencesUtils
                                        .setUser(TripTogetherApplication
                                                .getInstance(), null);
                                // Clearing the field at once makes the click gates treat the user
                                // as signed out without waiting for onStart.
                                user = null;
                                SharedPreferencesUtils
                                        .setPassWord(TripTogetherApplication
                                                .getInstance(), null);
                                SharedPreferencesUtils.setUserInfoString(TripTogetherApplication.getInstance(), null);
                                SharedPreferencesUtils.setBean(TripTogetherApplication
                                        .getInstance(),null, "otherbean");
                                Toast.makeText(TripTogetherApplication.getInstance(), "退出登录", Toast.LENGTH_SHORT).show();
                                // Sets an empty push alias for this device; the callback only logs
                                // the result.
                                JPushInterface.setAlias(TripTogetherApplication.getInstance(), "", new TagAliasCallback() {
                                    @Override
                                    public void gotResult(int i, String s, Set<String> set) {
                                        Log.e("jpushSetAlias","===退出===" + s);
                                    }
                                });
                                // 退出极光
                                JMessageClient.logout();
                                // Resets the header to its signed-out look with zero counters and
                                // the default icons.
                                btn_login.setVisibility(View.VISIBLE);
                                btn_exit.setVisibility(View.GONE);
                                tv_jifen.setText("0");
                                tv_dengji.setText("0");
                                tv_youji.setText("0");
                                tv_dianping.setText("0");
                                tv_photo.setText("0");
                                tv_hotelnum.setText("+0");
                                tv_foodnum.setText("+0");
                                tv_shopnum.setText("+0");
                                tv_signnum.setText("+0");
                                tv_notenum.setText("+0");
                                btn_head.setBackgroundResource(R.mipmap.bigusericon);
                                btn_head.setImageResource(R.mipmap.icon);
                                user_name.setText("");
                                // Also removes every locally stored message for the departing
                                // account.
                                dbUtil.deleteMsgAll();
                            }

                            @Override
                            public void onBtn2Click() {
                                // 取消
                                DialogUtils.dismiss_dialog();
                            }
                        });
                break;
            case R.id.search_iv:
                // 消息
                msg_btn.setBackgroundResource(R.mipmap.msg);
                Intent msg_intent = new Intent(getActivity(), MsgActivity.class);
                startActivity(msg_intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the profile-edit request is handled. A result code of 1 with data shows the
        // returned "info" text as a toast.
        switch (requestCode) {
            case PERSON_INFO:
                if (resultCode == 1 && data != null) {
                    Toast.makeText(getActivity(), data.getStringExtra("info"), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    public void login() {
        // Password sign-in. It calls user.getAccount(), so it relies on onStart calling it only
        // when `user` is non-null.
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configCurrentHttpCacheExpiry(0);
        // TreeMap sorts the keys as account, appVersion, clientType, password, and the same map
        // builds both the signed string and the body.
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        String userName = user.getAccount();
        String pwd = SharedPreferencesUtils.getPassWord(TripTogetherApplication
                .getInstance());
        int version = Methodstatic.getVersionCode(TripTogetherApplication
                .getInstance());
        map.put("account", userName);
        map.put("appVersion", version);
        map.put("clientType", "android");
        map.put("password", pwd);
        String paramStr = Methodstatic.generateParamStr(map);
        String signature = Methodstatic.getHmacSHA(paramStr, "YOUR_SIGNING_KEY");
        String url = "http://api.example:8080/yms/userapi.i?m=login";
        RequestParams params = Methodstatic.generateBodyParams(map, signature);
        // The reply is handled like other_login, except that the password is saved again with the
        // user and failure still draws the header.
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Log.i("MyFragment", "login----->" + responseInfo.result);
                        try {
                            JSONObject json = new JSONObject(responseInfo.result);
                            if (json.getString("MsgCode").equals("000000")) {
                                JSONObject msgData = json.getJSONObject("MsgData");
                                if (msgData.has("user")) {
                                    SharedPreferencesUtils.setUser(TripTogetherApplication.getInstance(), msgData.getString("user"));
                                    // Saves the password just used, so the next start can sign in
                                    // again with it.
                                    SharedPreferencesUtils.setPassWord(TripTogetherApplication.getInstance(), pwd);
                                    initData();
                                }
                                if (msgData.has("questions")){
                                    SharedPreferencesUtils.setUserInfoString(TripTogetherApplication.getInstance(),msgData.getString("questions"));
                                }
                            } else {
                                Toast.makeText(TripTogetherApplication.getInstance(), json.getString("MsgText"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // On network failure the last cached user is still drawn, so the page
                        // keeps showing the account when offline.
                        initData();
                        Toast.makeText(TripTogetherApplication.getInstance(), "网络不可用",Toast.LENGTH_SHORT).show();
                    }
                });
    }

}
