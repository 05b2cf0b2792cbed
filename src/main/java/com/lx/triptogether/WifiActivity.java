/*
 * Drives a WLAN status screen. On creation it probes the network, then shows the result as a state
 * image, a status text and one login or logoff button, and it lets the user open a list of nearby
 * hotspots and connect to one. All network work goes through the application's shared
 * WLanLoginCacheController, which reports results later as Messages on mHandler. handleMessage
 * routes each event to an On* callback, and most of these end in setWifiState followed by
 * showDialog. While an operation runs, show_animation plays a looping animation and arms a Timer
 * whose AnimTask posts ANIM_TIME_OUT if no result arrives in time. Switching networks while
 * already online takes two steps: Logoff first, then Connect from OnLogoff.
 */
package com.lx.triptogether;

import adapter.WifiListAdapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import bean.User;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import utils.SharedPreferencesUtils;

import renmerix.DialogUtils;
import renmerix.HttpCallBack;
import renmerix.HttpController;
import renmerix.WLanController;
import renmerix.WLanLoginCacheController;

/**
 * WLAN网络界面
 *
 * 功能 ：
 *   WIFI配置及连接
 *   WIFI上下线
 */
public class WifiActivity extends AppCompatActivity implements OnClickListener, OnItemClickListener,
        Handler.Callback, WLanController.MWLanObserver, WLanLoginCacheController.MWLanLoginCacheObserver {

    private static final String TAG = "WifiActivity";
    /**
     * Private message codes that only this class posts to mHandler; handleMessage switches on them
     * together with the controller's event codes.
     */
    private static final int SCANTIMEOUT = 1281;//扫描超时消息
    private static final int ANIM_TIME_OUT = 1282;//动画超时消息
    /**
     * Status code written by setWifiState and returned to the caller on back: 1 partner hotspot
     * online, 2 partner hotspot connected but not logged in, 3 other WLAN, 4 mobile data only, 5
     * no network.
     */
    int tag;
    String wifiname;
    /**
     * Taken from the application object, so it outlives this activity; init points its result
     * handler at this activity's mHandler.
     */
    public WLanLoginCacheController mWLanController = null;//wifi连接控制对象
    public Handler mHandler = null;//handler对象
    private Button titleback_btn;//标题栏返回按钮
    private TextView back_tv;//返回按钮
    private TextView title_tv;//标题栏内容
    /**
     * Set to 5 when the hotspot list opens and to 0 when it closes; each SCANTIMEOUT that still
     * finds an empty list uses up one rescan.
     */
    private int scanNum = 0;//剩余的扫描次数
    /**
     * True from show_animation until setWifiState; onResume skips its status refresh while it is
     * set, so the progress text is not overwritten mid-operation.
     */
    private boolean is_startAnim = false;//是否显示动画
    private Timer m_TimeoutTimer = null;//动画超时计时器
    /**
     * While true a timeout is already pending, and a later show_animation keeps that timeout
     * instead of arming a second timer.
     */
    private boolean mTimeoutTimerBegin = false;//动画是否已经启动
    /**
     * Set by connectWithKey when the device is already online; OnLogoff then connects to
     * updateSSID with updateKey instead of reporting a plain logoff.
     */
    private boolean updateWifi = false;//下线后是否重新连接
    private String updateSSID = "";//下线后要连接的SSID
    private String updateKey = "";//下线后要连接的key
    private int[] stateBgList = new int[]{R.mipmap.wifistate_bg1, R.mipmap.wifistate_bg2, R.mipmap.wifistate_bg3, R.mipmap.wifistate_bg4};//wifi状态图片背景
    /**
     * Frames that startAnimationDrawable cycles for every progress animation, 500 ms each.
     */
    private int[] signalList = new int[]{R.mipmap.wifisignal1, R.mipmap.wifisignal2, R.mipmap.wifisignal3, R.mipmap.wifisignal4};//wifi信号强度图片
    private View wifiStateImg;//状态背景
    private TextView wifiStateText;//wifi状态
    private TextView ssidText;//wifi名
    private Button countryssid_btn;//通用wifi点击
    private View wifiListView;//wifi列表显示视图
    private View wifiProgressView;//wifi探测进度
    private Button connect_btn;//连接wifi
    private Button wifiList_btn;//更多wifi
    /**
     * Backing list shared with listAdapter; updateNetworkList refills it in place, so the adapter
     * sees new entries without being recreated.
     */
    private ArrayList<ScanResult> aHotspotList = null;//wifi列表
    private WifiListAdapter listAdapter = null;//wifi列表Adapter
    private ListView wifi_list = null;//wifi列表视图
    /**
     * Set by connectWLan so that OnConnect can tell a list-started connection, which may still
     * need a portal login, from any other connection.
     */
    private String strSSID = null;//选中的wifi热点
    private String login_cache = "";//登录缓存
    private String destPath;
    private String configFileName;
    private int sPBVersion;
    private String downloadPBUrl;
    private int phonebookVersionInt;
    /**
     * Set in init only when a saved account exists. It stays null otherwise, which blocks partner
     * hotspot login and the account request in getAccountInfo.
     */
    User user;
    /**
     * Status sentence built by setWifiState; showDialog displays it and the back button returns it
     * to the caller.
     */
    String state;
    String netstate;
    private TextView otherWifiText;

    /**
     * One notice frame reused for every message; each caller rewrites its title, text and button
     * listener before making it visible.
     */
    FrameLayout frame;//自定义提示框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: init gets the controller and sets its handler before InitUI passes
        // that controller to the adapter, and probeNetwork needs the views from InitUI for its
        // animation.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        initState();
        init();    //初始化数据
        InitUI();  //初始化UI。
        probeNetwork(); //探测网络
    }

    /**
     * Maps the current tag to netstate: codes 1 to 4 give "connected", 5 gives an empty string,
     * and any other value leaves netstate unchanged.
     */
    private void initState() {
        switch (tag) {
            case 1:
                netstate = "connected";
                break;
            case 2:
                netstate = "connected";
                break;
            case 3:
                netstate = "connected";
                break;
            case 4:
                netstate = "connected";
                break;
            case 5:
                netstate = "";
                break;
        }
    }

    /**
     * 初始化数据
     */
    private void init() {
        // A User is built only from a saved account; the password is read separately from
        // preferences.
        if (SharedPreferencesUtils.getUser(this) != null) {
            user = new User(SharedPreferencesUtils.getUser(this).getAccount(), SharedPreferencesUtils.getPassWord(this));
        }
        // Handler with this activity as its Callback, created on the main thread, so controller
        // events and the timer's ANIM_TIME_OUT are both handled on the UI thread in handleMessage.
        mHandler = new Handler(this);
        mWLanController = ((TripTogetherApplication)this.getApplication()).getWLanController();
        // Must happen before any controller call, because the controller delivers its results to
        // this handler.
        mWLanController.setHandler(mHandler);

        // Fixed profile identifier, set on the controller before any probe or connect is started.
        mWLanController.setProfileId("86-0005-111111111111-AND-21");

    }
    /**
     * Looks up the views and wires the listeners. The activity itself handles clicks on the
     * connect, more-wifi, common-wifi and both back controls, and item clicks in the hotspot list.
     */
    private void InitUI(){
        wifiStateImg = this.findViewById(R.id.home_wifistate_img);
        wifiStateText = (TextView)this.findViewById(R.id.home_wifistate_text);
        ssidText = (TextView)this.findViewById(R.id.home_ssid_text);
        wifiListView = this.findViewById(R.id.home_wifilist_layout);
        wifiProgressView = this.findViewById(R.id.wifi_progress_layout);

        connect_btn = (Button) this.findViewById(R.id.home_connect_btn);
        connect_btn.setOnClickListener(this);
        wifiList_btn = (Button) this.findViewById(R.id.home_otherwifi_btn);
        wifiList_btn.setOnClickListener(this);
        countryssid_btn = (Button) this.findViewById(R.id.Countrywifi_btn);
        countryssid_btn.setOnClickListener(this);


        wifi_list = (ListView) this.findViewById(R.id.wifi_listView);
        // The list starts empty; updateNetworkList fills it from the controller.
        aHotspotList = new ArrayList<ScanResult>();
        listAdapter = new WifiListAdapter(this, aHotspotList, mWLanController);
        wifi_list.setAdapter(listAdapter);
        wifi_list.setOnItemClickListener(this);

        title_tv = (TextView) this.findViewById(R.id.title_tv);
        titleback_btn = (Button) this.findViewById(R.id.titleback_btn);
        back_tv = (TextView) this.findViewById(R.id.back_tv);

        title_tv.setText("WLAN网络");
        back_tv.setClickable(true);
        back_tv.setOnClickListener(this);
        titleback_btn.setOnClickListener(this);
        //提示框
        frame = (FrameLayout) this.findViewById(R.id.frame);
    }

    //探测网络
    private void probeNetwork(){
        // The probe result (EVENT_TYPE_PROBE_NETWORK or EVENT_TYPE_PROBE_ERROR) or this 15 s
        // timeout ends the animation.
        show_animation("正在探测网络。。。", "", 15000);
        mWLanController.StartProbeNetwork(null, null);
    }

    //加载动画
    private void show_animation(String wifiname, String ssid, int time){
        // Hides both action buttons while busy; setWifiState later shows the more-wifi button
        // again and shows the connect button only for a partner hotspot.
        is_startAnim = true;
        wifiStateText.setText(wifiname);
        ssidText.setText(ssid);

        connect_btn.setVisibility(View.GONE);
        wifiList_btn.setVisibility(View.GONE);

        startAnimationDrawable(wifiStateImg, signalList);
        // When a timer is already running, its original deadline stays. For example,
        // connectWithKey called during an unfinished 15 s probe keeps the probe's deadline rather
        // than getting 2 minutes.
        if (!mTimeoutTimerBegin) {
            m_TimeoutTimer = new Timer();
            // The task fires once after time milliseconds unless setWifiState cancels the timer
            // first.
            m_TimeoutTimer.schedule(new AnimTask(), time);
            mTimeoutTimerBegin = true;
        }
    }

    /**
     * 启动动画播放
     * @param imageView 需要显示动画的图片视图
     * @param anim_src 动画播放的图片集合
     */
    public void startAnimationDrawable(View imageView, int[] anim_src) {
        // Builds a new looping AnimationDrawable on each call with 500 ms per frame, so four
        // frames give a 2 s cycle. It runs until setWifiState sets a fixed background resource on
        // the same view.
        AnimationDrawable aDraw = new AnimationDrawable();
        for (int i =0; i< anim_src.length; i++) {
            aDraw.addFrame(getResources().getDrawable(anim_src[i]), 500);
        }
        aDraw.setOneShot(false);
        imageView.setBackgroundDrawable(aDraw);
        aDraw.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Checks the position against the adapter count before reading the item.
        if ((aHotspotList != null) && (position >= 0) && (position < listAdapter.getCount())) {
            ScanResult aItem = listAdapter.getItem(position);
            if (aItem != null) {
                // The list is closed first, whichever branch follows.
                setWifiListState(false);

                String currentSSID = mWLanController.getCurrentSSID();
                // A partner hotspot needs a logged-in user to come online, while any other hotspot
                // only needs a WLAN connection.
                if (mWLanController.isWISPrSSID(aItem.SSID)) {
                    // Already on this partner hotspot with the network available: only refresh the
                    // status and notice.
                    if (mWLanController.isNetworkAvailable() && currentSSID != null && currentSSID.equals(aItem.SSID)) {  //如果网络可用
                        this.setWifiState();
                        this.showDialog();
                    } else if (user != null && !user.equals("")) {
                        //启动连接wifi的对话框
                        showRateList(aItem);
                    } else {
                        // No saved user: show the notice asking the user to log in first, and
                        // start no connection.
                        frame.setVisibility(View.VISIBLE);
                        TextView title_tv = (TextView) frame.findViewById(R.id.dialog_title_text);
                        title_tv.setText("提示");
                        TextView content_tv = (TextView) frame.findViewById(R.id.dialog_content_text);
                        content_tv.setText("请先登录才能使用此合作热点");
                        Button login = (Button) frame.findViewById(R.id.dialog_btn);
                        login.setText("确定");
                        login.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                frame.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    // Tapping the hotspot that is already joined refreshes the status instead of
                    // reconnecting.
                    if (currentSSID != null && currentSSID.equals(aItem.SSID)) {
                        this.setWifiState();
                        this.showDialog();
                    } else {
                        connectWLan(aItem);
                    }
                }
            }
        }
    }

    /**
     * 点击连接wifi时，弹出对话框
     * @param aItem
     */
    private void showRateList(final ScanResult aItem){
        // Confirmation popup. The right button cancels through DialogUtils.CANCEL; the left one
        // dismisses the popup and then connects.
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_rate_layout, null);
        TextView title_TV = (TextView)contentView.findViewById(R.id.dialog_title_text);
        title_TV.setText("确定连接 "+aItem.SSID+"吗?");

        contentView.findViewById(R.id.dialog_right_btn).setOnClickListener(DialogUtils.CANCEL);
        contentView.findViewById(R.id.dialog_left_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.dismiss_dialog();
                connectWLan(aItem);
            }
        });
        DialogUtils.show_dialog(this, contentView, true);
    }
    /**
     * 连接指定热点
     * @param nScanResult
     */
    private void connectWLan(final ScanResult nScanResult)
    {
        // Chooses the key. Open networks and networks already configured on the device connect
        // with an empty key. A partner hotspot uses the key from getSecrityKey when it returns
        // one. In every other case the user is asked for a password.
        strSSID = nScanResult.SSID;
        if (WLanController.getSecurity(nScanResult) == 0 //说明未加密
                || mWLanController.isConfiguration(nScanResult.SSID)) { //说明已配置
            connectWithKey(nScanResult.SSID, "");
        } else {
            if (mWLanController.isWISPrSSID(nScanResult.SSID)) {  //是否为合作热点
                String strKey = mWLanController.getSecrityKey(nScanResult.SSID); //则连接使用渠道提供的key
                if (strKey != null) {
                    connectWithKey(nScanResult.SSID, strKey);
                } else {
                    enterPasswordDialog(nScanResult);
                }
            } else {
                enterPasswordDialog(nScanResult);
            }
        }
    }
    /**
     * 弹出密码输入框
     * @param nScanResult
     */
    private void enterPasswordDialog(final ScanResult nScanResult) {
        // Yes connects with the typed text as the key; Cancel refreshes the status and notice
        // without connecting.
        DialogUtils.show_edit_dialog(this, "Please input the password", "Yes", "Cancle", new DialogUtils.BtnClick_callback() {
            @Override
            public void onBtn1Click(String edit_text) {
                connectWithKey(nScanResult.SSID, edit_text);

            }
            @Override
            public void onBtn2Click() {
                setWifiState();
                showDialog();
            }
        });
    }
    private void connectWithKey(String ssid, String key) {
        // Arms a 2*60*1000 = 120000 ms timeout unless one is already pending. When the network is
        // available it saves ssid and key and logs off first, so OnLogoff can connect; otherwise
        // it connects directly.
        show_animation("连接中。。。", ssid, 2*60*1000);
        if (mWLanController.isNetworkAvailable()) {
            updateWifi = true;
            updateSSID = ssid;
            updateKey = key;
            mWLanController.Logoff();
        } else {
            mWLanController.Connect(ssid, key);
        }
    }
    @Override
    public boolean handleMessage(Message msg) {
        // Controller events carry a result code in arg1, where 0 means success. Most event types
        // also carry a WLAN_Network_State ordinal in arg2, decoded with values()[arg2]; an ordinal
        // outside the enum's range throws ArrayIndexOutOfBoundsException.
        switch (msg.what) {
            case WLanController.EVENT_TYPE_ERROR:
            {
                WLanController.WLAN_Network_State aState = WLanController.WLAN_Network_State.values()[msg.arg2];
                OnError(aState, msg.arg1);
            }
            break;

            case WLanController.EVENT_TYPE_WIFI_SWITCH://WIFI开关状态变化
            {
                OnWiFiSwitch(msg.arg1);
            }
            break;

            case WLanController.EVENT_TYPE_SCAN_COMPLETED://扫描网络结果
            {
                WLanController.WLAN_Network_State aState = WLanController.WLAN_Network_State.values()[msg.arg2];
                if (msg.arg1 == 0) {
                    this.OnScanCompleted();
                } else {
                    OnError(aState, msg.arg1);
                }
            }
            break;

            case WLanController.EVENT_TYPE_CONNECT://连接结果
            {
                WLanController.WLAN_Network_State aState = WLanController.WLAN_Network_State.values()[msg.arg2];
                String strIPAddr = mWLanController.getIpAddress();
                // After a connect, a missing address or one starting with "169." is treated as a
                // connect failure with code -11, whatever arg1 says, so OnError shows the
                // connect-failed text.
                if (strIPAddr == null || strIPAddr.equals("") || strIPAddr.startsWith("169.")) {
                    OnError(WLanController.WLAN_Network_State.ENetwork_Connecting, -11);
                } else {
                    if (msg.arg1 == 0) {
                        this.OnConnect();
                    } else {
                        OnError(aState, msg.arg1);
                    }
                }
            }
            break;

            case WLanController.EVENT_TYPE_DISCONNECT://断开连接结果
            {
                WLanController.WLAN_Network_State aState = WLanController.WLAN_Network_State.values()[msg.arg2];
                if (msg.arg1 == 0) {
                    this.OnDisconnect();
                } else {
                    this.OnError(aState, msg.arg1);
                }
            }
            break;

            case WLanController.EVENT_TYPE_LOGIN://上线结果
            {
                WLanController.WLAN_Network_State aState = WLanController.WLAN_Network_State.values()[msg.arg2];
                // Codes 0 and 1 both count as a successful login; with code 1, OnLogin(int) also
                // stores the login result.
                if ((msg.arg1 == 0) || (msg.arg1 == 1)) {
                    this.OnLogin(msg.arg1);
                } else {
                    this.OnError(aState, msg.arg1);
                }
            }
            break;

            case WLanController.EVENT_TYPE_LOGOFF://下线结果
            {
                WLanController.WLAN_Network_State aState = WLanController.WLAN_Network_State.values()[msg.arg2];
                if (msg.arg1 == 0) {
                    this.OnLogoff();
                } else {
                    this.OnError(aState, msg.arg1);
                }
            }
            break;

            case WLanLoginCacheController.EVENT_TYPE_PROBE_NETWORK://探测结果
            {
                OnProbeCompleted(msg.arg1);
            }
            break;
            case WLanLoginCacheController.EVENT_TYPE_PROBE_ERROR://探测出错
            {
                OnProbeError(msg.arg1);
            }
            break;
            case SCANTIMEOUT:{
                // Rescan loop started when the list opens. While the list is still empty and
                // rescans remain, it scans again and checks again 5 s later. With scanNum = 5
                // there are at most five rescans, the last one about 25 s after the first check. A
                // non-empty list or a used-up count sets scanNum to 0 and ends the loop.
                if(aHotspotList.size() <= 0 && scanNum > 0){
                    scanNum --;
                    mWLanController.scanNetworks();
                    mHandler.sendEmptyMessageDelayed(SCANTIMEOUT, 5000);
                }else{
                    scanNum = 0;
                }
            }
            break;
            case ANIM_TIME_OUT:{
                // Posted by AnimTask when no result arrived in time; the screen is refreshed as if
                // the operation had ended.
                setWifiState();
                showDialog();
            }
            break;
        }

        // Returns true for every message, including what codes that no case handles.
        return true;
    }
    /**
     * WIFI开关状态变化
     * @param aOn
     */
    @Override
    public void OnWiFiSwitch(int aOn)
    {
        // aOn is not checked, so turning WLAN on or off both start a scan.
        mWLanController.scanNetworks();
    }
    /**
     * Complete the Scan.
     */
    @Override
    public void OnScanCompleted()
    {
        // Refills the hotspot list with the controller's current results.
        updateNetworkList();
    }
    /**
     * WLAN连接消息响应
     */
    @Override
    public void OnConnect()
    {
        // strSSID is set only when a list click starts a connect. A connect that did not start from
        // the list just refreshes the screen.
        if (strSSID == null) {
            this.setWifiState();
            this.showDialog();
        } else {
            // On a partner hotspot the WLAN link alone is not enough, so the saved user logs in;
            // the result comes back as EVENT_TYPE_LOGIN.
            if (mWLanController.isWISPrSSID(strSSID)) {
                mWLanController.Login(strSSID, user.getUserName(), user.getPassWord());
            } else {
                this.setWifiState();
                this.showDialog();
            }
        }
    }

    /**
     * WLAN断开连接消息响应
     */
    @Override
    public void OnDisconnect()
    {
        this.setWifiState();
        this.showDialog();
    }

    /**
     * 上线消息响应
     */
    @Override
    public void OnLogin()
    {
        this.setWifiState();
        this.showDialog();
    }

    @Override
    public void OnLogin(int mode)
    {
        // Mode 1 also saves the login result through the controller; mode 0 goes straight to the
        // status refresh.
        if (mode == 1) {
            mWLanController.writeLoginResult(login_cache);
        }
        OnLogin();
    }

    /**
     * 下线消息响应
     */
    @Override
    public void OnLogoff()
    {
        // This is the second half of connectWithKey. The flag is cleared before connecting so
        // that a later logoff takes the normal path.
        if (updateWifi){
            updateWifi = false;
            mWLanController.Connect(updateSSID, updateKey);
        }else{
            // A plain logoff deletes the login result stored by OnLogin(1), refreshes the status
            // and shows a logged-off notice.
            mWLanController.deleteLoginResult(login_cache);
            this.setWifiState();
            frame.setVisibility(View.VISIBLE);
            TextView title_tv = (TextView)frame.findViewById(R.id.dialog_title_text);
            title_tv.setText("提示");
            TextView content_tv  = (TextView)frame.findViewById(R.id.dialog_content_text);
            content_tv.setText("下线成功");
            Button login = (Button)frame.findViewById(R.id.dialog_btn);
            login.setText("确定");
            login.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    frame.setVisibility(View.GONE);
                }
            });
        }
    }
    /**
     * 错误消息响应
     * @param aState
     * @param nErrorCode
     */
    @Override
    public void OnError(WLanController.WLAN_Network_State aState, int nErrorCode)
    {
        // Refreshing first also stops the animation and cancels its timeout. The message depends
        // on the state: a connecting state gives the timeout text for code -5 and connect failure
        // for any other code; the login and connected states give login failure; logoff gives
        // logoff failure. Any other state shows no dialog.
        this.setWifiState();
        String strError = "";
        if (aState == WLanController.WLAN_Network_State.ENetwork_Connecting) {
            if (nErrorCode == -5) {
                strError = "已超时";
            }else {
                strError = "连接失败";
            }
        } else if (aState == WLanController.WLAN_Network_State.ENetwork_DoLogin) {
            strError = "上线失败";
        } else if (aState == WLanController.WLAN_Network_State.ENetwork_Connected) {
            strError = "上线失败";
        } else if (aState == WLanController.WLAN_Network_State.ENetwork_DoLogoff) {
            strError = "下线失败";
        }
        if (!strError.equals("")) {
            // The first button only closes the dialog. The second opens the hotspot list and
            // starts the same scan and rescan sequence as the more-wifi button.
            DialogUtils.show_twoButton_dialog(this, "提示", strError, "稍后重试", "连接其他wifi", true, new DialogUtils.BtnClick_callback() {
                @Override
                public void onBtn1Click(String edit_text) {
                    DialogUtils.dismiss_dialog();
                }
                @Override
                public void onBtn2Click() {
                    // setWifiListState sets scanNum to 5 after this message is posted, which is
                    // still in time because the message arrives 5 s later on the same thread.
                    mHandler.sendEmptyMessageDelayed(SCANTIMEOUT, 5000);
                    if(mWLanController.isWIFIEnable())
                        mWLanController.scanNetworks();
                    else
                        mWLanController.openWiFi();
                    setWifiListState(true);
                    updateNetworkList();
                    DialogUtils.dismiss_dialog();
                }
            });
        }
    }
    @Override
    public void OnProbeCompleted(int state) {
        // State 1 on a partner hotspot reads the stored login result for the current SSID, passing
        // 60 * 60 * 2 = 7200 as the last argument.
        if (state == 1 && mWLanController.isWISPrSSID(mWLanController.getCurrentSSID())) {
            mWLanController.readLoginResult(login_cache, mWLanController.getCurrentSSID(), 60 * 60 * 2);
        }
        setWifiState();
        showDialog();
    }

    @Override
    public void OnProbeError(int state) {
        setWifiState();
        showDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume closes the hotspot list, which also ends rescans by setting scanNum to 0.
        // Unless an operation is in progress, it then recomputes the status without showing a
        // notice.
        setWifiListState(false);
        if (!is_startAnim)
            setWifiState();
    }

    /**
     * 更新wifi状态及界面显示
     */
    private void setWifiState(){
        // Ends any running animation: clears the flag and cancels the timer so its task no longer
        // runs. A message the task already posted still arrives.
        is_startAnim = false;
        if (mTimeoutTimerBegin) {
            m_TimeoutTimer.cancel();
            m_TimeoutTimer = null;
            mTimeoutTimerBegin = false;
        }

        // The list is refreshed on every status update, even while it is hidden.
        updateNetworkList();
        String currentSSID = mWLanController.getCurrentSSID();
        // Order of checks: with no WLAN link or no SSID, mobile data gives tag 4 and no network
        // gives tag 5. A partner hotspot gives tag 1 when the network is available, otherwise tag
        // 2 with a login button. Any other WLAN gives tag 3.
        if(!wifiIsConn(this) || currentSSID == null){
            if(mobileNetIsConn(this)){
                wifiStateImg.setBackgroundResource(R.mipmap.main_online_img);
                wifiStateText.setText("");
                ssidText.setVisibility(View.VISIBLE);
                ssidText.setText("3G");
                connect_btn.setVisibility(View.GONE);
                state = "正在使用3G网络";
                tag = 4;
            }else {
                wifiStateImg.setBackgroundResource(R.mipmap.main_offline_img);
                wifiStateText.setText("网络不可用");
                ssidText.setVisibility(View.GONE);
                connect_btn.setVisibility(View.GONE);
                state = "未联网";
                tag = 5;
            }
        }else {
            if (mWLanController.isWISPrSSID(currentSSID)) {
                if (mWLanController.isNetworkAvailable()) {
                    wifiStateImg.setBackgroundResource(R.mipmap.main_online_img);
                    wifiStateText.setText("已上线,请放心使用");
                    // The button's tag tells onClick what a press does: false logs off, true logs
                    // in.
                    connect_btn.setTag(false);
                    connect_btn.setText("下线");
                    state = "已连接到合作热点"+currentSSID+"已上线";
                    tag = 1;
                } else {
                    wifiStateImg.setBackgroundResource(R.mipmap.main_offline_img);
                    wifiStateText.setText("已连接，请上线");
                    connect_btn.setTag(true);
                    connect_btn.setText("上线");
                    connect_btn.setBackgroundResource(R.mipmap.main_loginbtn);
                    state = "已连接到合作热点"+currentSSID+"请上线";
                    tag = 2;
                }
                connect_btn.setVisibility(View.VISIBLE);
            } else {
                wifiStateImg.setBackgroundResource(R.mipmap.main_online_img);
                wifiStateText.setText("联网成功，请安心上网");
                connect_btn.setVisibility(View.GONE);
                state = "已连接"+currentSSID;
                tag = 3;
            }
            ssidText.setVisibility(View.VISIBLE);
            ssidText.setText(currentSSID);
        }

        wifiList_btn.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the notice for the same cases as setWifiState and reuses the state text that method
     * built, so it must run after setWifiState to show current text. Without WLAN, only the
     * mobile-data case includes that text; the offline case shows just the hint to use more wifi.
     */
    public void showDialog(){
        String currentSSID = mWLanController.getCurrentSSID();
        if (!wifiIsConn(this) || currentSSID == null) {
            if (mobileNetIsConn(this)) {
                frame.setVisibility(View.VISIBLE);
                TextView title_tv = (TextView) frame.findViewById(R.id.dialog_title_text);
                title_tv.setText("提示");
                TextView content_tv = (TextView) frame.findViewById(R.id.dialog_content_text);
                content_tv.setText(state + "点击‘更多wifi’按钮，可连接附近可用wifi");
                Button login = (Button) frame.findViewById(R.id.dialog_btn);
                login.setText("确定");
                login.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        frame.setVisibility(View.GONE);
                    }
                });
            } else {
                frame.setVisibility(View.VISIBLE);
                TextView title_tv = (TextView) frame.findViewById(R.id.dialog_title_text);
                title_tv.setText("提示");
                TextView content_tv = (TextView) frame.findViewById(R.id.dialog_content_text);
                content_tv.setText("点击‘更多wifi’按钮，可连接附近可用wifi");
                Button login = (Button) frame.findViewById(R.id.dialog_btn);
                login.setText("确定");
                login.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        frame.setVisibility(View.GONE);
                    }
                });
            }
        } else
        {
            if (mWLanController.isWISPrSSID(currentSSID))
            {
                if (mWLanController.isNetworkAvailable())
                {
                    frame.setVisibility(View.VISIBLE);
                    TextView title_tv = (TextView) frame.findViewById(R.id.dialog_title_text);
                    title_tv.setText("提示");
                    TextView content_tv = (TextView) frame.findViewById(R.id.dialog_content_text);
                    content_tv.setText(state);
                    Button login = (Button) frame.findViewById(R.id.dialog_btn);
                    login.setText("确定");
                    login.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            frame.setVisibility(View.GONE);
                        }
                    });
                } else
                {
                    frame.setVisibility(View.VISIBLE);
                    TextView title_tv = (TextView) frame.findViewById(R.id.dialog_title_text);
                    title_tv.setText("提示");
                    TextView content_tv = (TextView) frame.findViewById(R.id.dialog_content_text);
                    content_tv.setText(state);
                    Button login = (Button) frame.findViewById(R.id.dialog_btn);
                    login.setText("确定");
                    login.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            frame.setVisibility(View.GONE);
                        }
                    });
                }

            } else
            {
                frame.setVisibility(View.VISIBLE);
                TextView title_tv = (TextView) frame.findViewById(R.id.dialog_title_text);
                title_tv.setText("提示");
                TextView content_tv = (TextView) frame.findViewById(R.id.dialog_content_text);
                content_tv.setText(state);
                Button login = (Button) frame.findViewById(R.id.dialog_btn);
                login.setText("确定");
                login.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        frame.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Uses the per-type getNetworkInfo and returns false when the device reports no mobile network
     * info.
     */
    public static boolean mobileNetIsConn(Context context){
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobile != null && mobile.isConnected();
    }

    private void updateNetworkList(){
        // Clears the list and refills it in place, then scrolls to the top so the view starts at
        // the first result.
        aHotspotList.clear();
        aHotspotList.addAll(mWLanController.getNetworkList());
        // The progress view stays up until the scan returns at least one network.
        if (aHotspotList.size() > 0) {
            // The progress view stays up until the scan returns at least one network.
            wifiProgressView.setVisibility(View.GONE);
        }
        listAdapter.notifyDataSetChanged();
        wifi_list.setSelection(0);
    }

    /**
     * scanNum follows the list: 5 rescans when it opens and 0 when it closes, which stops a
     * pending SCANTIMEOUT loop at its next check. The more-wifi button's tag records the next
     * action: true opens the list, false closes it. The progress view is shown on open and hidden
     * later by updateNetworkList.
     */
    private void setWifiListState(boolean bShow){
        if(bShow){
            scanNum = 5;
            wifiList_btn.setTag(false);
            wifiList_btn.setText("返回");
            wifiListView.setVisibility(View.VISIBLE);
            wifiProgressView.setVisibility(View.VISIBLE);
        }else{
            scanNum = 0;
            wifiList_btn.setTag(true);
            wifiList_btn.setText("更多wifi");
            wifiListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleback_btn://返回按钮
            case R.id.back_tv://返回按钮
                // Returns the status text and tag code to the caller with result code 6, then
                // closes.
                Intent intent = new Intent();
                intent.putExtra("wifiname", state);
                intent.putExtra("tag", tag);
                setResult(6, intent);
                WifiActivity.this.finish();
            break;

            case R.id.home_connect_btn://上/下线按钮
                boolean isLogin = (Boolean)v.getTag();
                if(isLogin) {
                    // Without a saved user, only the notice is shown and no login starts.
                    if (user != null) {
                        show_animation("正在上线。。。", mWLanController.getCurrentSSID(), 2 * 60 * 1000);
                        String ssid = mWLanController.getCurrentSSID();
                        mWLanController.Login(ssid, user.getUserName(), user.getPassWord());
                    }else{
                        showDialog();
                    }
                }else{
                    offLine();
                }
                break;
            case R.id.Countrywifi_btn://通用wifi点击
                Intent ssidIntent = new Intent(this, SsidActivity.class);
                startActivity(ssidIntent);
                break;
            case R.id.home_otherwifi_btn://更多wifi点击
                boolean isBack = (Boolean)v.getTag();
                // Opens the list: schedules the first scan check for 5 s later, scans now or turns
                // WLAN on, then fills the list with what the controller already has.
                if(isBack){
                    mHandler.sendEmptyMessageDelayed(SCANTIMEOUT, 5000);
                    if(mWLanController.isWIFIEnable())
                        mWLanController.scanNetworks();
                    else
                        mWLanController.openWiFi();
                    this.setWifiListState(true);
                    updateNetworkList();
                }else {
                    setWifiListState(false);
                    setWifiState();
                    showDialog();
                }
                break;
        }
    }

     public void offLine(){//下线,然后获取数据
            // Logoff does not start at once; getAccountInfo first queries the account and calls
            // Logoff from its callback, under a 30 s animation timeout.
            show_animation("正在下线。。。", "", 30 * 1000);
            getAccountInfo(true, true);
     }

    /**
     * 上线或者下线之后访问网络
     * @param isOffLine  为true，就下线
     * @param isRetry  为true，就重发一下
     */
    private void getAccountInfo(final boolean isOffLine, final boolean isRetry) {
        // Posts the user name to the account service. On success it logs off when isOffLine is
        // set. On failure with isRetry set it calls itself once with isRetry false, so at most two
        // requests go out before it logs off anyway. With no saved user nothing is sent and no
        // logoff starts, leaving the animation to its timeout.
        ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if(user != null){
            parameters.add(new BasicNameValuePair("userName",user.getUserName()));
            HttpController.getInstance().exe(parameters, "http://wifi-portal.example/api/user.do?m=getAccountInfo", new HttpCallBack() {
                @Override
                public void onSuccess(String response) {
                    if (isOffLine){//下线
                        mWLanController.Logoff();
                    }
                }
                @Override
                public void onFail(String response) {
                    if(isRetry){
                        getAccountInfo(isOffLine, false);
                    }else if(isOffLine) {//下线
                        mWLanController.Logoff();
                    }
                }
            });
        }
    }

    /**
     * 判断wifi是否可用
     * @param context
     * @return
     */
    public static boolean wifiIsConn(Context context) {
        // Returns true only when WLAN network info exists and reports a connected link.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi != null && mWifi.isConnected();
    }


    /**
     * 动画定时器，超时后发送动画超时消息
     */
    private class AnimTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's thread, so it only posts to mHandler; the UI work happens in
            // handleMessage.
            mHandler.sendEmptyMessage(ANIM_TIME_OUT);
        }
    }

}
