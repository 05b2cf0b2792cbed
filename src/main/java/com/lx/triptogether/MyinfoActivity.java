/*
 * Shows the current user's profile page: name, avatar, counters, recently viewed cities, and entry
 * points to collections, settings and messages. Each time the activity starts it reads the cached
 * user from shared preferences. If one exists, it logs in again against the user API, by account
 * and password or by a stored third-party token, then saves the returned user and redraws the page
 * through initData. Both requests put their parameters in a key-sorted TreeMap, sign its string
 * form with an HMAC and POST it, and both read a MsgCode/MsgData/MsgText envelope. The cached user
 * field decides which clicks may proceed, and logout clears every stored credential, the push
 * alias, the IM session and the shop session before resetting the page.
 */
package com.lx.triptogether;

import adapter.HistoryLvAdapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.youzan.sdk.YouzanSDK;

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
 * The activity is its own click and list-item listener, so onClick and onItemClick dispatch on the
 * id of the view that fired.
 */
public class MyinfoActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private DBUtil dbUtil;
    /**
     * PERSON_INFO is the request code used when the profile editor is opened from the avatar, and
     * the one onActivityResult matches.
     */
    private static final int PERSON_INFO=1;
    private static final int DANWEI_REQUESTCODE=2;
    private static final int MONEY_REQUESTCODE=3;
    LinearLayout jifen_layout,youji_layout,dianping_layout,fensi_layout,guanzhu_layout;
    RelativeLayout shopping_relalayout,sign_relalayout,food_relalayout,hotel_relalayout,travel_relalayout,city_relalayout,history_relativelayout;
    Button titleback_btn,btn_danwei,btn_login,btn_exit,btn_notify,btn_money;
    private ImageView btn_head;
    Button msg_btn;
    TextView back_tv;
    TextView title_tv,tv_danwei,tv_version,tv_dengji,tv_photo,tv_dianping,tv_citynum,
            tv_youji,tv_jifen,tv_hotelnum,tv_foodnum,tv_shopnum,tv_signnum,tv_notenum,user_name;
    RelativeLayout money,danwei;
    int[] pic_citys={R.mipmap.history1,R.mipmap.history2,R.mipmap.history3,R.mipmap.history4,R.mipmap.history5,R.mipmap.history6,R.mipmap.history7,R.mipmap.history8,R.mipmap.history9,R.mipmap.history10,R.mipmap.history11,R.mipmap.history12,R.mipmap.history13,R.mipmap.history14,R.mipmap.history15,R.mipmap.history16,R.mipmap.history17,R.mipmap.history18,R.mipmap.history19,R.mipmap.history20};
    MyListview lv;
    /**
     * Backing list shared with historyAdapter. getHistoryCity clears and refills this same object
     * in place, so the adapter keeps seeing it. onItemClick indexes it by list position, which
     * only works because adapter and list hold the same rows.
     */
    List<CityModel> cityList= new ArrayList<>();
    /**
     * Snapshot of the logged-in user, or null when logged out. It is reloaded in onStart, initUi
     * and initData, and set to null on logout. The collection, points and fans clicks check it
     * before navigating.
     */
    private UserBean user;
    HistoryLvAdapter historyAdapter;
    private ImageLoader loader;
    private DisplayImageOptions options;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myinfo);
        // The loader must be set before initData runs, because initData uses it to fetch the
        // avatar.
        loader= Methodstatic.getImageLoader();
        initUi();
    }

    @Override
    protected void onStart() {
        super.onStart();
        user= SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        OtherLoginBean otherLoginBean=SharedPreferencesUtils.getBean(TripTogetherApplication.getInstance(),"otherbean");
        if(user!=null){
            if(otherLoginBean==null) {
                login();
            }else{
                other_login(otherLoginBean,this);

            }
        }else {
            // No cached user, so only the login button is revealed. The counters keep whatever
            // text they already show.
            btn_login.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logs in again with a saved third-party login, sending its token, uid and type. The given
     * context is used for the toasts and for storing the returned user.
     */
    public void other_login(OtherLoginBean otherLoginBean, final Context context){
        HttpUtils httpUtils=new HttpUtils();
        // A cache expiry of zero keeps a cached response from being reused, so each login reaches
        // the server.
        httpUtils.configCurrentHttpCacheExpiry(0);
        // A TreeMap iterates in key order, so the string that gets signed is stable. Here the keys
        // sort as access_token, clientType, openid, sourceRegType, sourceType ('R' sorts before
        // 'T').
        TreeMap<String,Object> treeMap=new TreeMap<String,Object>();
        treeMap.put("access_token",otherLoginBean.getToken());
        treeMap.put("openid",otherLoginBean.getUid());
        treeMap.put("sourceType","1");
        treeMap.put("sourceRegType",otherLoginBean.getType());
        treeMap.put("clientType","android");
        // The signed string and the request body both come from the same map. Any entry added
        // after this line would be sent but not covered by the signature.
        String params=Methodstatic.generateParamStr(treeMap);
        final String url="http://api.travelapp.example:8080/yms/userapi.i?m=thirdPartyLogin";
        RequestParams param=Methodstatic.generateBodyParams(treeMap,Methodstatic.getHmacSHA(params,"YOUR_SIGNATURE_KEY"));
        httpUtils.send(HttpRequest.HttpMethod.POST, url, param, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("otherlogin--->", responseInfo.result);
                try {
                    JSONObject jsonObject=new JSONObject(responseInfo.result);
                    // A MsgCode of "000000" is the success case. Any other code shows the server's
                    // MsgText instead.
                    if(jsonObject.getString("MsgCode").equals("000000")){
                        JSONObject j=jsonObject.getJSONObject("MsgData");
                        // initData reads the user back from preferences instead of parsing this
                        // JSON, so the user has to be saved before it is called.
                        if(j.has("user")){
                            SharedPreferencesUtils.setUser(context,j.getString("user"));
                           initData();
                        }
                        // The "questions" payload is stored on its own, independent of whether a
                        // user object came back.
                        if(j.has("questions")) {

                            SharedPreferencesUtils.setUserInfoString(TripTogetherApplication.getInstance(), j.getString("questions"));
                        }
                    }else{
                        Toast.makeText(context,jsonObject.getString("MsgText")+"",Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(context,"访问网络错误",Toast.LENGTH_SHORT).show();
            }
        });
    };
    /**
     * Redraws the header from the user stored in preferences. The name falls back from nickname to
     * real name to account. Each counter is written only when its value is non-empty, so an empty
     * field leaves the previous text in place. Favourite counts get a "+" prefix, for example "3"
     * is shown as "+3".
     */
    public void initData(){
        user= SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        if(user!=null){
            if(user.getNickName()!=null){
                user_name.setText(user.getNickName()+"");
            }else if(user.getRealName()!=null){
                user_name.setText(user.getRealName()+"");
            }else {
                user_name.setText(user.getAccount() + "");
            }
            btn_login.setVisibility(View.GONE);
            btn_exit.setVisibility(View.VISIBLE);
            // The bundled image is set first, so it shows until the remote avatar finishes
            // loading, or stays if no headImg is set.
            btn_head.setImageResource(R.mipmap.icon_backgrand);
            if(!TextUtils.isEmpty(user.getScoreNum()))
            tv_jifen.setText(user.getScoreNum());
            // Unlike the other counters, the fans total is written without an emptiness check.
            tv_dengji.setText(""+user.getFansTotal());
            if(!TextUtils.isEmpty(user.getTravelNoteTotal()))
            tv_youji.setText(user.getTravelNoteTotal());
            if(!TextUtils.isEmpty(user.getCommentTotal()))
            tv_dianping.setText(user.getCommentTotal());
            if(!TextUtils.isEmpty(user.getAttentionTotal()))
            tv_photo.setText(user.getAttentionTotal());
            if(!TextUtils.isEmpty(user.getFavHotelTotal()))
                tv_hotelnum.setText("+"+user.getFavHotelTotal());
            if(!TextUtils.isEmpty(user.getFavFootTotal()))
                tv_foodnum.setText("+"+user.getFavFootTotal());
            if(!TextUtils.isEmpty(user.getFavShoppingTotal()))
                tv_shopnum.setText("+"+user.getFavShoppingTotal());
            if(!TextUtils.isEmpty(user.getFavViewTotal()))
                tv_signnum.setText("+"+user.getFavViewTotal());
            if(!TextUtils.isEmpty(user.getFavTravelNoteTotal()))
            tv_notenum.setText("+"+user.getFavTravelNoteTotal());
            if(!TextUtils.isEmpty(user.getHeadImg())){
                // Half the avatar's layout width is passed to getOptions; for example, a
                // 160px-wide avatar passes 80. Reading layout params here needs initUi to have
                // bound btn_head already.
                options= Methodstatic.getOptions(btn_head.getLayoutParams().width/2);
                // headImg is a path relative to the server base, so it is appended to that prefix.
                loader.displayImage("http://api.travelapp.example/yms/"+user.getHeadImg(),btn_head,options);
            }
            }else{
                btn_login.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Binds views, registers listeners, fills the version label and loads the history list. dbUtil
     * (first line) and historyAdapter have to exist before getHistoryCity runs, because that
     * method queries the database and notifies the adapter.
     */
    public void initUi(){
        dbUtil=new DBUtil(TripTogetherApplication.getInstance());
        user= SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
        // The view with id search_iv is used as the message button. Its background switches
        // between msg (read) and msg1 (unread).
        msg_btn=(Button)findViewById(R.id.search_iv);
        msg_btn.setBackgroundResource(R.mipmap.msg);
        msg_btn.setOnClickListener(this);
        btn_login=(Button)findViewById(R.id.btn_login);
        btn_head=(ImageView)findViewById(R.id.btn_head);
        btn_exit=(Button)findViewById(R.id.btn_exit);
        btn_danwei=(Button)findViewById(R.id.right_btn);
        btn_money=(Button)findViewById(R.id.right_money_btn);
        btn_notify=(Button)findViewById(R.id.notify_btn);
        title_tv=(TextView)findViewById(R.id.title_tv);
        back_tv=(TextView)findViewById(R.id.back_tv);
        titleback_btn=(Button)findViewById(R.id.titleback_btn);
        title_tv.setText("我的");
        back_tv.setOnClickListener(this);
        titleback_btn.setOnClickListener(this);
        user_name=(TextView)findViewById(R.id.user_name);
        history_relativelayout=(RelativeLayout)findViewById(R.id.history_relativelayout);
        city_relalayout=(RelativeLayout)findViewById(R.id.city_relativrlayout);
        hotel_relalayout=(RelativeLayout)findViewById(R.id.hotel_relativrlayout);
        food_relalayout=(RelativeLayout)findViewById(R.id.food_relativrlayout);
        sign_relalayout=(RelativeLayout)findViewById(R.id.sign_relativrlayout);
        shopping_relalayout=(RelativeLayout)findViewById(R.id.shopping_relativrlayout);
        travel_relalayout=(RelativeLayout)findViewById(R.id.travel_relativrlayout);
        tv_version=(TextView)findViewById(R.id.nowversion_btn);
        Context context = TripTogetherApplication.getInstance();
        PackageInfo packageInfo = null;
        try {
            // The version label uses the package's versionName. If the package lookup throws, the
            // label keeps its layout text.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            tv_version.setText("本机版本：" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        money=(RelativeLayout)findViewById(R.id.money);
        danwei=(RelativeLayout)findViewById(R.id.unit);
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
        // Logout stays hidden until initData confirms a user.
        btn_exit.setVisibility(View.GONE);
        lv=(MyListview)findViewById(R.id.history_lv);
        historyAdapter=new HistoryLvAdapter(MyinfoActivity.this,cityList);
        lv.setAdapter(historyAdapter);
        lv.setOnItemClickListener(this);
        tv_danwei=(TextView)findViewById(R.id.right_tv);
        tv_dengji=(TextView)findViewById(R.id.tv_dengji);
        tv_youji=(TextView)findViewById(R.id.tv_youji);
        tv_jifen=(TextView)findViewById(R.id.tv_jifen);
        tv_dianping= (TextView)findViewById(R.id.tv_dianping);
        tv_photo= (TextView)findViewById(R.id.tv_photo);
        tv_citynum=(TextView)findViewById(R.id.num_item);
        tv_hotelnum=(TextView)findViewById(R.id.hotlenum_item);
        tv_foodnum=(TextView)findViewById(R.id.foodnum_item);
        tv_signnum=(TextView)findViewById(R.id.signnum_item);
        tv_shopnum=(TextView)findViewById(R.id.shoppingnum_item);
        tv_notenum=(TextView)findViewById(R.id.travelnum_item);
        // Must run after historyAdapter is set on lv; see getHistoryCity.
        getHistoryCity();
        jifen_layout=(LinearLayout)findViewById(R.id.jifen_layout);
        youji_layout=(LinearLayout)findViewById(R.id.youji_layout);
        dianping_layout=(LinearLayout)findViewById(R.id.dianping_layout);
        fensi_layout=(LinearLayout)findViewById(R.id.fensi_layout);
        guanzhu_layout=(LinearLayout)findViewById(R.id.guanzhu_layout);
        jifen_layout.setOnClickListener(this);
        youji_layout.setOnClickListener(this);
        dianping_layout.setOnClickListener(this);
        fensi_layout.setOnClickListener(this);
        guanzhu_layout.setOnClickListener(this);
        // Any stored message info marks messages as unread. The search_iv click handler resets the
        // icon to msg.
        if(!TextUtils.isEmpty(SharedPreferencesUtils.getMsgInfo(MyinfoActivity.this))){
            msg_btn.setBackgroundResource(R.mipmap.msg1);
        }
    }
    /**
     * Reloads the recently viewed cities from the local database into cityList. A null or empty
     * result hides the whole history section. This method does not make the section visible again.
     */
    public void getHistoryCity(){
        cityList.clear();
        List<CityModel> list=dbUtil.getCityFromHistory();
        if(list!=null&&list.size()!=0){
            cityList.addAll(list);
            historyAdapter.notifyDataSetChanged();
        }else{
            history_relativelayout.setVisibility(View.GONE);
        }
    }
    /**
     * Logs in again with the cached account and the saved password. It needs user to be non-null,
     * which onStart checks before calling it. Keys sort as account, appVersion, clientType,
     * password, and appVersion is the integer version code.
     */
    public void login(){
        HttpUtils httpUtils=new HttpUtils();
        httpUtils.configCurrentHttpCacheExpiry(0);
        String  account=user.getAccount();
        final String pass= SharedPreferencesUtils.getPassWord(TripTogetherApplication.getInstance());
        final int appVersion=Methodstatic.getVersionCode(TripTogetherApplication.getInstance());
        TreeMap<String,Object> treeMap=new TreeMap<String, Object>();
        treeMap.put("account",account);
        treeMap.put("appVersion",appVersion);
        treeMap.put("clientType","android");
        treeMap.put("password",pass);
        String params=Methodstatic.generateParamStr(treeMap);
        final String url="http://api.travelapp.example:8080/yms/userapi.i?m=login";
        RequestParams param=Methodstatic.generateBodyParams(treeMap,Methodstatic.getHmacSHA(params,"YOUR_SIGNATURE_KEY"));
        httpUtils.send(HttpRequest.HttpMethod.POST, url, param, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("MyFragment","login----->"+responseInfo.result);
                try {
                    JSONObject jsonObject=new JSONObject(responseInfo.result);
                    if(jsonObject.getString("MsgCode").equals("000000")){
                        JSONObject j=jsonObject.getJSONObject("MsgData");
                        if(j.has("user")){
                            SharedPreferencesUtils.setUser(TripTogetherApplication.getInstance(),j.getString("user"));
                            // After a successful login the same password is saved again along with
                            // the fresh user JSON.
                            SharedPreferencesUtils.setPassWord(TripTogetherApplication.getInstance(),pass);
                            initData();

                        }
                        if(j.has("questions")) {

                            SharedPreferencesUtils.setUserInfoString(TripTogetherApplication.getInstance(), j.getString("questions"));
                        }
                    }else{
                        Toast.makeText(MyinfoActivity.this,jsonObject.getString("MsgText"),Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException e, String s) {
                // On a network failure initData still runs, so the last cached user is shown
                // offline before the toast appears.
                initData();
                Toast.makeText(MyinfoActivity.this,"网络不可用",Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Routes clicks by view id. Most profile and collection entries need user to be non-null. The
     * unit and money settings, notifications and messages open without a login.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.btn_login:
                    intent=new Intent().setClass(MyinfoActivity.this,LoginActivity.class);
                startActivity(intent);
                break;
            // The avatar checks preferences directly, not the user field. With no stored user it
            // opens the login screen; otherwise it opens the profile editor for a result.
            case R.id.btn_head:
                    if(SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance())==null){
                        intent=new Intent().setClass(MyinfoActivity.this,LoginActivity.class);
                        startActivity(intent);
                    }else {
                        Intent intent1 = new Intent(MyinfoActivity.this, MyInformationActivity.class);
                        startActivityForResult(intent1, PERSON_INFO);
                    }
                break;
            // back_tv falls through to titleback_btn, so both close the page.
            case R.id.back_tv:
            case R.id.titleback_btn:
                finish();
            break;
            // Points and travel notes open MyActivity on tab 0 or 1 through "tit". When logged out
            // the click does nothing.
            case R.id.jifen_layout:
                if(user!=null) {
                    intent = new Intent(MyinfoActivity.this, MyActivity.class);
                    intent.putExtra("tit", 0);
                    startActivity(intent);
                }

                break;
            case R.id.youji_layout:
                if(user!=null) {
                    intent = new Intent(MyinfoActivity.this, MyActivity.class);
                    intent.putExtra("tit", 1);
                    startActivity(intent);
                }

                break;

            // Fans and follows open FsgzActivity on tab 0 or 1. When logged out the click does
            // nothing.
            case R.id.fensi_layout:
                if(user!=null) {
                    intent = new Intent(MyinfoActivity.this, FsgzActivity.class);
                    intent.putExtra("tit", 0);
                    startActivity(intent);
                }

                break;
            case R.id.guanzhu_layout:
                if(user!=null) {
                    intent = new Intent(MyinfoActivity.this, FsgzActivity.class);
                    intent.putExtra("tit", 1);
                    startActivity(intent);
                }

                break;
            // Collections use a "sort" code: 0 cities, 1 hotels, 2 food, 3 sights, 4 shopping, 5
            // travel notes. Only codes 1 to 4 also pass a "category" string. When logged out, a
            // "please log in first" toast is shown instead.
            case R.id.city_relativrlayout:
                    if(user==null){
                        Toast.makeText(TripTogetherApplication.getInstance(),"请先登录",Toast.LENGTH_SHORT).show();
                    }else {
                        Intent intent5 = new Intent(MyinfoActivity.this, CollectActivity.class);
                        intent5.putExtra("sort", 0);
                        startActivity(intent5);
                    }
                break;
            case R.id.food_relativrlayout:
                if(user==null){
                    Toast.makeText(TripTogetherApplication.getInstance(),"请先登录",Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent7 = new Intent(MyinfoActivity.this, CollectActivity.class);
                    intent7.putExtra("sort", 2);
                    intent7.putExtra("category", "cate");
                    startActivity(intent7);
                }
                break;
            case R.id.hotel_relativrlayout:
                    if(user==null){
                        Toast.makeText(TripTogetherApplication.getInstance(),"请先登录",Toast.LENGTH_SHORT).show();
                    }else {
                        Intent intent6 = new Intent(MyinfoActivity.this, CollectActivity.class);
                        intent6.putExtra("sort", 1);
                        intent6.putExtra("category", "hotel");
                        startActivity(intent6);
                    }
                break;
            case R.id.sign_relativrlayout:
                    if(user==null){
                        Toast.makeText(TripTogetherApplication.getInstance(),"请先登录",Toast.LENGTH_SHORT).show();
                    }else {
                        Intent intent8 = new Intent(MyinfoActivity.this, CollectActivity.class);
                        intent8.putExtra("sort", 3);
                        intent8.putExtra("category", "view");
                        startActivity(intent8);
                    }
                break;
            case R.id.travel_relativrlayout:
                if(user==null){
                    Toast.makeText(TripTogetherApplication.getInstance(),"请先登录",Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent10 = new Intent(MyinfoActivity.this, CollectActivity.class);
                    intent10.putExtra("sort", 5);
                    startActivity(intent10);
                }
                break;
            case R.id.shopping_relativrlayout:
                    if(user==null){
                        Toast.makeText(TripTogetherApplication.getInstance(),"请先登录",Toast.LENGTH_SHORT).show();
                    }else {
                        Intent intent9 = new Intent(MyinfoActivity.this, CollectActivity.class);
                        intent9.putExtra("sort", 4);
                        intent9.putExtra("category", "shop");
                        startActivity(intent9);
                    }
                break;
            // Unit and money both open Danwei_MoneyActivity, which is told which setting to show
            // by sort 1 or 2.
            case R.id.unit:
                intent=new Intent(MyinfoActivity.this,Danwei_MoneyActivity.class);
                intent.putExtra("sort",1);
                startActivity(intent);
                break;
            case R.id.money:
                intent=new Intent(MyinfoActivity.this,Danwei_MoneyActivity.class);
                intent.putExtra("sort",2);
                startActivity(intent);
                break;
            case R.id.notify_btn:
                    intent=new Intent(MyinfoActivity.this,NotifyActivity.class);
                    startActivity(intent);
                break;
            // Logout only happens on the first dialog button. The second button just closes the
            // dialog.
            case R.id.btn_exit:
                DialogUtils.show_twoButton_dialog(MyinfoActivity.this, "提示",
                        "确定退出当前账号？", "确定", "取消", true, new DialogUtils.BtnClick_callback() {
                            @Override
                            public void onBtn1Click(String info) {
                                DialogUtils.dismiss_dialog();
                                // The stored user, password, questions and third-party bean are
                                // all cleared. Without the "otherbean" clear, the next onStart
                                // would still find a third-party login. Setting user to null makes
                                // the gated clicks show the login toast or do nothing.
                                SharedPreferencesUtils.setUser(TripTogetherApplication.getInstance(),null);
                                user=null;
                                SharedPreferencesUtils.setPassWord(TripTogetherApplication.getInstance(),null);
                                SharedPreferencesUtils.setUserInfoString(TripTogetherApplication.getInstance(),null);
                                SharedPreferencesUtils.setBean(TripTogetherApplication.getInstance(),null,"otherbean");
                                Toast.makeText(TripTogetherApplication.getInstance(),"退出登录",Toast.LENGTH_SHORT).show();
                                // The push alias is set to an empty string. The callback only logs
                                // the result.
                                JPushInterface.setAlias(TripTogetherApplication.getInstance(), "", new TagAliasCallback() {
                                    @Override
                                    public void gotResult(int responseCode, String number, Set<String> type) {
                                        Log.e("jpushSetAlias", "===退出===" + number);
                                    }
                                });
                                // The IM session and the shop SDK session are closed as well, so
                                // neither stays tied to the departed account.
                                JMessageClient.logout();
                                YouzanSDK.userLogout(MyinfoActivity.this);
                                // The header goes back to its logged-out look: login shown, logout
                                // hidden, counters at "0" or "+0", default avatar images and an
                                // empty name.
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
                                // Locally stored messages belong to the departed account, so all
                                // of them are deleted.
                                dbUtil.deleteMsgAll();
                            }

                            @Override
                            public void onBtn2Click() {
                                DialogUtils.dismiss_dialog();
                            }
                        });
                break;
            case R.id.search_iv:
                // Opening the message list marks messages as read by restoring the plain icon.
                msg_btn.setBackgroundResource(R.mipmap.msg);
                Intent msg_intent=new Intent(this,MsgActivity.class);
                startActivity(msg_intent);
                break;
        }
    }

    /**
     * A tap on a history row opens HistoryMerchantActivity for that row's cityCode. The row
     * position indexes cityList directly.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        switch (parent.getId()){
            case R.id.history_lv:
                    Intent intent=new Intent(MyinfoActivity.this,HistoryMerchantActivity.class);
                    intent.putExtra("cityCode",cityList.get(position).getCityCode());
                    startActivity(intent);
                break;
        }

    }

    /**
     * Only the profile editor's result is handled. A result code of 1 with data shows its "info"
     * extra as a toast. The counters themselves are refreshed by onStart, which runs again when
     * this activity returns to the foreground.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case PERSON_INFO:
                  if(resultCode==1){
                      if(data!=null){
                          Toast.makeText(MyinfoActivity.this,data.getStringExtra("info"),Toast.LENGTH_SHORT).show();
                      }
                  }
                break;
        }
    }
}
