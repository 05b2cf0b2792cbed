/*
 * Runs a Wi-Fi status screen: on creation it probes the network and then shows a status image,
 * status text and SSID, and it lets the user pick a scanned hotspot, enter a key, log in or log
 * off. Every action goes to the app-wide controller, and each result comes back as a Handler
 * message that handleMessage routes to the On* callbacks. Those callbacks call setWifiState to
 * redraw the status and often showDialog to show the in-layout notice panel. The busy animation
 * and a one-shot Timer are shared state: show_animation starts them, setWifiState stops them, and
 * the timer's ANIM_TIME_OUT message also calls setWifiState, so the spinner ends either way.
 * onCreateView must run first, because init and InitUI create the handler, controller link and
 * views that the other methods use.
 */
package frament;

import adapter.WifiListAdapter;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import bean.User;

import com.lx.triptogether.R;
import com.lx.triptogether.SsidActivity;
import com.lx.triptogether.TripTogetherApplication;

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
 * wifi页面
 */
public class WifiFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, Handler.Callback,
		WLanController.MWLanObserver,
		WLanLoginCacheController.MWLanLoginCacheObserver {

	/** 手机簿版本号 */
	private int sPBVersion;
	private String downloadPBUrl;
	private String configFileName;
	private String destPath;
	private int phonebookVersionInt;
	/** 网络情况 */
	String state;
	String wifiname;

	/**
	 * Built in init only when preferences hold a saved user, and null otherwise; onItemClick and
	 * the connect button check for null before starting a login.
	 */
	User user;
	View view;

	/**
	 * 提示dialog
	 */
	FrameLayout frame;

	/** wifi情况提示图 */
	private View wifiStateImg;
	/** wifi情况提示文字 */
	private TextView wifiStateText;
	/** 连接的热点名字 */
	private TextView ssidText;
	/** 其他wifi */
	private TextView otherWifiText;
	/** 连接其他wifi按钮 */
	private Button wifiList_btn;
	/** 连接按钮 */
	private Button connect_btn;
	/** 国内热点 */
	private Button countryssid_btn;

	/** 可用wifi列表部分布局 */
	private View wifiListView;
	/** 可用wifi列表扫描进度部分布局 */
	private View wifiProgressView;

	/** title图片 */
	private Button titleback_btn;
	/** title文字 */
	private TextView title_tv;
	/** 返回*/
	private TextView back_tv;

	/**
	 * Private message codes that handleMessage handles alongside the controller's event codes.
	 */
	private static final int SCANTIMEOUT = 1281;
	private static final int ANIM_TIME_OUT = 1282;
	/** wifi控制器 */
	public WLanLoginCacheController mWLanController = null;
	/** 消息处理 */
	public Handler mHandler = null;

	/** 记录扫描次数 */
	private int scanNum = 0;

	/**
	 * Code of the last status drawn by setWifiState: 1 hotspot online, 2 hotspot connected but not
	 * logged in, 3 ordinary Wi-Fi, 4 mobile data, 5 offline.
	 */
	int tag;

	/**
	 * True from show_animation until setWifiState; while it is true, onResume leaves the status
	 * text alone.
	 */
	private boolean is_startAnim = false;
	private Timer m_TimeoutTimer = null;
	/**
	 * Blocks a second timer while one is pending, so a later show_animation keeps the first
	 * deadline: a probe at 15000 ms followed by a connect at 120000 ms still times out after 15 s.
	 */
	private boolean mTimeoutTimerBegin = false;

	/**
	 * A reconnect saved by connectWithKey when the device is already online; OnLogoff uses it to
	 * call Connect after the log-off finishes.
	 */
	private boolean updateWifi = false;
	private String updateSSID = "";
	private String updateKey = "";

	/** wifi状态背景图 */
	private int[] stateBgList = { R.mipmap.wifistate_bg1,
			R.mipmap.wifistate_bg2, R.mipmap.wifistate_bg3,
			R.mipmap.wifistate_bg4 };
	/** wifi状态图片 */
	private int[] signalList = { R.mipmap.wifisignal1, R.mipmap.wifisignal2,
			R.mipmap.wifisignal3, R.mipmap.wifisignal4 };

	/**
	 * The same list object is handed to the adapter, so updateNetworkList refills it in place
	 * instead of replacing it.
	 */
	private ArrayList<ScanResult> aHotspotList = null;
	private WifiListAdapter listAdapter = null;

	private ListView wifi_list = null;
	
	/**
	 * SSID of the last connect attempt; OnConnect uses it to decide whether to log in after
	 * association, and it is null until connectWLan first runs.
	 */
	private String strSSID = null;
	
	/**
	 * Key passed to the controller's read, write and delete calls for the cached login result.
	 */
	private String login_cache = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 界面立刻初始化
		view = inflater.inflate(R.layout.activity_wifi, null);

		// 测试状态
		initState();

		// 初始化
		init();

		// InitUI must come after init, because the adapter it builds needs mWLanController.
		InitUI();

		// Runs last because show_animation writes to the views that InitUI has just looked up.
		probeNetwork();

		return view;
	}

	/**
	 * 状态赋值
	 */
	private void initState() {

		// Only onCreateView calls this, and it runs before any setWifiState, so on the first
		// creation tag is 0, no case matches and netstate stays null; a recreated view sees the
		// tag left from the previous status.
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
	
	String netstate;

	/**
	 * 初始化
	 */
	private void init() {

		if (SharedPreferencesUtils.getUser(getActivity()) != null) {
			// Pairs the account from the stored user object with the separately stored password.
			user = new User(SharedPreferencesUtils.getUser(getActivity())
					.getAccount(), SharedPreferencesUtils
					.getPassWord(getActivity()));
		}
		// Handler(Callback) binds to the creating thread's looper, so controller events are
		// handled on the UI thread in handleMessage.
		mHandler = new Handler(this);
		mWLanController = ((TripTogetherApplication) getActivity()
				.getApplication()).getWLanController();
		// Points the app-wide controller's events at this fragment's handler; init runs before
		// probeNetwork, so the probe result reaches this handler.
		mWLanController.setHandler(mHandler);
		mWLanController.setProfileId("86-0005-111111111111-AND-21");
	}

	/**
	 * 初始化控件
	 */
	@SuppressWarnings("deprecation")
	private void InitUI() {

		// 提示图片
		wifiStateImg = view.findViewById(R.id.home_wifistate_img);

		// 提示文字
		wifiStateText = (TextView) view.findViewById(R.id.home_wifistate_text);

		// SSID
		ssidText = (TextView) view.findViewById(R.id.home_ssid_text);

		// 可用Wifi列表部分
		wifiListView = view.findViewById(R.id.home_wifilist_layout);

		// 可用Wifi列表 进度扫描
		wifiProgressView = view.findViewById(R.id.wifi_progress_layout);

		// 上下线或者连接按钮
		connect_btn = (Button) view.findViewById(R.id.home_connect_btn);
		// The connect button becomes visible only in setWifiState's hotspot branch, which also
		// sets the Boolean tag that onClick casts.
		connect_btn.setOnClickListener(this);
		
		// 列表按钮
		wifiList_btn = (Button) view.findViewById(R.id.home_otherwifi_btn);
		// The Boolean tag that onClick reads on this button is set by setWifiListState, which
		// onResume calls.
		wifiList_btn.setOnClickListener(this);
		// 国内热点按钮
		countryssid_btn = (Button) view.findViewById(R.id.Countrywifi_btn);
		countryssid_btn.setOnClickListener(this);

		wifi_list = (ListView) view.findViewById(R.id.wifi_listView);
		aHotspotList = new ArrayList<ScanResult>();
		// The adapter also gets the controller, next to the list it displays.
		listAdapter = new WifiListAdapter(getActivity(),
				aHotspotList, mWLanController);
		wifi_list.setAdapter(listAdapter);
		wifi_list.setOnItemClickListener(this);

		// title
		title_tv = (TextView) view.findViewById(R.id.title_tv);
		titleback_btn = (Button) view.findViewById(R.id.titleback_btn);
		back_tv = (TextView)view.findViewById(R.id.back_tv);
		title_tv.setText("WLAN网络");
		back_tv.setClickable(true);
		back_tv.setOnClickListener(this);
		// Both title controls route through onClick; titleback_btn shares the Countrywifi_btn
		// case.
		titleback_btn.setOnClickListener(this);

		// One notice panel inside the layout, reused by showDialog, OnLogoff and onItemClick by
		// rewriting its title, text and button listener.
		frame = (FrameLayout) view.findViewById(R.id.frame);

	}

	/**
	 * 测试网络
	 */
	private void probeNetwork() {
		// The 15 s timer covers the probe; its result returns as EVENT_TYPE_PROBE_NETWORK or
		// EVENT_TYPE_PROBE_ERROR.
		show_animation("正在探测网络。。。", "", 15000);
		mWLanController.StartProbeNetwork(null, null);
	}

	/**
	 * 显示动画
	 * 
	 * @param showtxt
	 */
	private void show_animation(String showtxt, String ssid, int time) {
		// 开始连接动画
		is_startAnim = true;
		wifiStateText.setText(showtxt);
		ssidText.setText(ssid);
		// Hides the action buttons so no second action starts mid-animation; setWifiState shows
		// the list button again and shows the connect button only for a hotspot.
		connect_btn.setVisibility(View.GONE);
		wifiList_btn.setVisibility(View.GONE);

		startAnimationDrawable(wifiStateImg, signalList);

		if (!mTimeoutTimerBegin) {
			m_TimeoutTimer = new Timer();
			// AnimTask runs on the Timer's own thread, so it only posts ANIM_TIME_OUT and never
			// touches views directly.
			m_TimeoutTimer.schedule(new AnimTask(), time);
			mTimeoutTimerBegin = true;
		}
	}

	/**
	 * wifi图片动画
	 * 
	 * @param view
	 * @param idList
	 */
	@SuppressWarnings("deprecation")
	public void startAnimationDrawable(View view, int idList[]) {
		// Builds a looping animation at 500 ms per frame; with the four signal images, one cycle
		// takes 2 s.
		AnimationDrawable animationDrawable = new AnimationDrawable();

		for (int i = 0; i < idList.length; i++) {

			animationDrawable.addFrame(this.getResources().getDrawable(
					idList[i]), 500);
		}
		animationDrawable.setOneShot(false);
		view.setBackgroundDrawable(animationDrawable);
		animationDrawable.start();
	}

	/**
	 * wifi列表点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Guards against a stale position when the adapter count has changed since the click.
		if (aHotspotList != null && position >= 0
				&& position < listAdapter.getCount()) {
			final ScanResult aItem = listAdapter.getItem(position);
			if (aItem != null) {

				// Hides the list before any branch runs, so every outcome returns to the status
				// view.
				setWifiListState(false);
				// 获得当前链接
				String currentSSID = mWLanController.getCurrentSSID();
				// 判断选的呢个是否是合作热点
				if (mWLanController.isWISPrSSID(aItem.SSID)) {
					// If the device is already online on the chosen hotspot, the status is only
					// redrawn and shown; nothing reconnects.
					if (mWLanController.isNetworkAvailable()
							&& currentSSID != null
							&& currentSSID.equals(aItem.SSID)) {
						setWifiState();
						showDialog();
					} else {
						if (user == null || user.equals("")) {

							// Without a saved user, a hotspot connect would reach OnConnect's
							// login with no credentials, so a notice asking the user to log in is
							// shown instead.
							frame.setVisibility(View.VISIBLE);
							((TextView) frame
									.findViewById(R.id.dialog_title_text))
									.setText("提示");
							((TextView) frame
									.findViewById(R.id.dialog_content_text))
									.setText("请先登录才能使用此合作热点");
							Button dialog_btn = (Button) frame
									.findViewById(R.id.dialog_btn);
							dialog_btn.setText("确定");

							dialog_btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									frame.setVisibility(View.GONE);
								}
							});
						} else {
							// For a hotspot, the user confirms in a dialog before connectWLan
							// runs.
							showRateList(aItem);
						}
					}
				} else {
					// Choosing the network that is already current just shows the status; any
					// other network starts a connect.
					if (currentSSID != null && currentSSID.equals(aItem.SSID)) {
						setWifiState();
						showDialog();
					} else {
						// 连接其他非可用SSID
						connectWLan(aItem);
					}
				}
			}
		}
	}

	/**
	 * 显示速率列表
	 * 
	 * @param aItem
	 */
	private void showRateList(final ScanResult aItem) {
		// The right button cancels through DialogUtils.CANCEL; the left button dismisses the
		// dialog first and then connects.
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.pop_rate_layout, null);
		((TextView) view.findViewById(R.id.dialog_title_text)).setText("确定连接 "
				+ aItem.SSID + "吗?");

		view.findViewById(R.id.dialog_right_btn).setOnClickListener(
				DialogUtils.CANCEL);
		view.findViewById(R.id.dialog_left_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogUtils.dismiss_dialog();
						connectWLan(aItem);
					}
				});
		DialogUtils.show_dialog(getActivity(), view, true);
	}

	/**
	 * 连接热点
	 * 
	 * @param nScanResult
	 */
	private void connectWLan(final ScanResult nScanResult) {
		strSSID = nScanResult.SSID;

		// A key is needed only when getSecurity is nonzero and no saved configuration exists; a
		// hotspot may supply a stored key, and otherwise the user is prompted. An open network, or
		// a secured one already configured, connects with "".
		if ((WLanController.getSecurity(nScanResult) != 0)
				&& !mWLanController.isConfiguration(nScanResult.SSID)) {
			if (mWLanController.isWISPrSSID(nScanResult.SSID)) {
				String strKey = mWLanController
						.getSecrityKey(nScanResult.SSID);
				if (strKey != null) {

					connectWithKey(nScanResult.SSID, strKey);

				} else {
					enterPasswordDialog(nScanResult);
				}
			} else {
				enterPasswordDialog(nScanResult);
			}
		} else {
			connectWithKey(nScanResult.SSID, "");
		}
	}

	/**
	 * 输入wifi密码
	 * 
	 * @param nScanResult
	 */
	private void enterPasswordDialog(final ScanResult nScanResult) {
		// Yes connects with the typed text as the key; Cancel redraws the status and shows the
		// notice, which also stops the animation.
		DialogUtils.show_edit_dialog(getActivity(),
				"Please input the password", "Yes", "Cancle",
				new DialogUtils.BtnClick_callback() {

					@Override
					public void onBtn1Click(String edittext) {
						connectWithKey(nScanResult.SSID, edittext);
					}

					@Override
					public void onBtn2Click() {
						setWifiState();
						showDialog();
					}
				});
	}

	/**
	 * 连接
	 * 
	 * @param strSSID
	 * @param strKey
	 */
	private void connectWithKey(String strSSID, String strKey) {
		// The 120 s timer covers the whole connect, including a log-off first and the automatic
		// hotspot login in OnConnect.
		show_animation("连接中。。。", strSSID, 120000);
		// 连接wifi
		if (mWLanController.isNetworkAvailable()) {
			// 正在上线需要做依次下线再尝试链接
			updateWifi = true;
			// While online, a direct Connect would skip the log-off, so the target is stored and
			// Connect runs from OnLogoff.
			updateSSID = strSSID;
			updateKey = strKey;

			mWLanController.Logoff();
		} else {
			mWLanController.Connect(strSSID, strKey);
		}
	}

	/**
	 * 接收消息
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean handleMessage(Message msg) {
		// arg1 carries the result code, with 0 meaning success; arg2 is an ordinal into
		// WLAN_Network_State.
		switch (msg.what) {
		case WLanController.EVENT_TYPE_CONNECT:
			WLanController.WLAN_Network_State aState0 = WLanController.WLAN_Network_State
					.values()[msg.arg2];
			// 获取到有效ip后才视为连接成功
			String strIPAddr = mWLanController.getIpAddress();
			// A connect counts only with a real address; an empty one, or one starting "169." such
			// as a self-assigned 169.254.x.x, becomes error -11 in the Connecting state, which
			// OnError shows as 连接失败 because -11 is not -5.
			if (strIPAddr != null && !strIPAddr.equals("")
					&& !strIPAddr.startsWith("169.")) {
				if (msg.arg1 == 0) {
					OnConnect();
				} else {
					OnError(aState0, msg.arg1);
				}
			} else {
				OnError(WLanController.WLAN_Network_State.ENetwork_Connecting,
						-11);
			}

			break;
		case WLanController.EVENT_TYPE_WIFI_SWITCH:
			OnWiFiSwitch(msg.arg1);
			break;
		case WLanController.EVENT_TYPE_SCAN_COMPLETED: {
			WLanController.WLAN_Network_State aState = WLanController.WLAN_Network_State
					.values()[msg.arg2];
			if (msg.arg1 == 0) {
				OnScanCompleted();
			} else {
				OnError(aState, msg.arg1);
			}
			break;
		}
		case WLanController.EVENT_TYPE_DISCONNECT: {
			WLanController.WLAN_Network_State aState = WLanController.WLAN_Network_State
					.values()[msg.arg2];

			if (msg.arg1 == 0) {
				OnDisconnect();
			} else {
				OnError(aState, msg.arg1);
			}
			break;
		}
		case WLanController.EVENT_TYPE_LOGIN: {
			WLanController.WLAN_Network_State aState = WLanController.WLAN_Network_State
					.values()[msg.arg2];

			// Codes 0 and 1 both mean a successful login; with 1, OnLogin also writes the login
			// result to the cache.
			if (msg.arg1 == 0 || msg.arg1 == 1) {
				OnLogin(msg.arg1);
			} else {
				OnError(aState, msg.arg1);
			}
			break;
		}
		case WLanController.EVENT_TYPE_LOGOFF: {
			WLanController.WLAN_Network_State aState = WLanController.WLAN_Network_State
					.values()[msg.arg2];

			if (msg.arg1 == 0) {
				OnLogoff();
			} else {
				OnError(aState, msg.arg1);
			}
			break;
		}
		case WLanLoginCacheController.EVENT_TYPE_PROBE_NETWORK:
			OnProbeCompleted(msg.arg1);
			break;
		case WLanLoginCacheController.EVENT_TYPE_PROBE_ERROR:
			OnProbeError(msg.arg1);
			break;
		case WLanController.EVENT_TYPE_ERROR: {
			WLanController.WLAN_Network_State state = WLanController.WLAN_Network_State
					.values()[msg.arg2];
			OnError(state, msg.arg1);
			break;
		}
		case SCANTIMEOUT:
			// Retry loop: the list button sets scanNum to 5 and posts the first tick after 5 s.
			// Each tick with an empty list decrements, rescans and reposts, so there are at most
			// five rescans, about 25 s apart in total. The loop stops as soon as the list has
			// entries, or when hiding the list resets scanNum to 0.
			if (aHotspotList.size() <= 0 && scanNum > 0) {
				scanNum--;
				mWLanController.scanNetworks();
				mHandler.sendEmptyMessageDelayed(SCANTIMEOUT, 5 * 1000);
			} else {
				scanNum = 0;
			}
			break;
		case ANIM_TIME_OUT:
			// 动画超时关闭
			setWifiState();
			// The animation deadline has passed without a result, so the real state is redrawn and
			// shown.
			showDialog();
			break;
		default:
			break;
		}

		// Returning true marks every message as handled, including unknown codes.
		return true;
	}

	@Override
	public void OnWiFiSwitch(int aOn) {
		// Scans on every switch event, whatever aOn holds.
		mWLanController.scanNetworks();
	}

	@Override
	public void OnScanCompleted() {
		updateNetworkList();
	}

	@Override
	public void OnConnect() {
		// 合作热点连接成功后自动上线
		if(strSSID == null){
			setWifiState();
			showDialog();
		}else if (mWLanController.isWISPrSSID(strSSID)){
			mWLanController.Login(strSSID,user.getUserName() , user.getPassWord());
		}else{
			setWifiState();
			showDialog();
		}
	}

	@Override
	public void OnDisconnect() {
		setWifiState();
		showDialog();
	}

	@Override
	public void OnLogin() {
		setWifiState();
		showDialog();
	}
	
	@Override
	public void OnLogin(int mode) {
		if(mode == 1){
			// Mode 1 comes from handleMessage's login case and stores the login result under
			// login_cache.
			mWLanController.writeLoginResult(login_cache);
		}
		OnLogin();
	}

	@Override
	public void OnLogoff() {
		// Set by connectWithKey to chain a connect after the logoff; cleared first so a later logoff
		// takes the normal path.
		if (updateWifi) {
			updateWifi = false;
			mWLanController.Connect(updateSSID, updateKey);
		} else {
			// A plain log-off clears the cached login result and shows a log-off-succeeded notice
			// instead of showDialog.
			mWLanController.deleteLoginResult(login_cache);
			setWifiState();
			frame.setVisibility(View.VISIBLE);
			((TextView) frame.findViewById(R.id.dialog_title_text))
					.setText("提示");
			((TextView) frame.findViewById(R.id.dialog_content_text))
					.setText("下线成功");
			Button dialog_btn = (Button) frame.findViewById(R.id.dialog_btn);
			dialog_btn.setText("确定");

			dialog_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					frame.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void OnError(WLanController.WLAN_Network_State aState,
			int nErrorCode) {
		// The status is redrawn first so the animation stops. States outside the four listed leave
		// msg empty, so no dialog appears; for example, code -5 while Connecting gives 已超时.
		setWifiState();
		String msg = "";
		if (aState == WLanController.WLAN_Network_State.ENetwork_Connecting) {
			if (nErrorCode == -5) {
				msg = "已超时";
			} else {
				msg = "连接失败";
			}

		} else if (aState == WLanController.WLAN_Network_State.ENetwork_DoLogin) {
			msg = "上线失败";
		} else if (aState == WLanController.WLAN_Network_State.ENetwork_Connected) {
			msg = "上线失败";
		} else if (aState == WLanController.WLAN_Network_State.ENetwork_DoLogoff) {
			msg = "下线失败";
		}
		if (!msg.equals("")) {
			DialogUtils.show_twoButton_dialog(getActivity(), "提示", msg,
					"稍后重试", "连接其他wifi", true, new DialogUtils.BtnClick_callback() {

						@Override
						public void onBtn1Click(String edittext) {
							DialogUtils.dismiss_dialog();
						}

						@Override
						public void onBtn2Click() {
							// The second button repeats the list button's action: it queues the
							// first scan retry, scans or turns Wi-Fi on, shows the list and
							// refreshes it.
							mHandler.sendEmptyMessageDelayed(SCANTIMEOUT,
									5 * 1000);
							if (mWLanController.isWIFIEnable()) {
								// wifi状态开启,则进行扫描
								mWLanController.scanNetworks();
							} else {
								// wifi状态未开启,则开启wifi
								mWLanController.openWiFi();
							}
							// 显示wifi列表
							setWifiListState(true);
							updateNetworkList();
							DialogUtils.dismiss_dialog();
						}
					});

		}
	}

	@Override
	public void OnProbeCompleted(int probeResult) {

		// A result of 1 on a hotspot SSID loads the cached login result for that SSID; the status
		// is then redrawn without a notice, unlike OnProbeError.
		if (probeResult == 1) {
			// 探测完成
			if (mWLanController.isWISPrSSID(mWLanController.getCurrentSSID())) {
				mWLanController.readLoginResult(login_cache,mWLanController.getCurrentSSID(),7200);
			}
		}
		setWifiState();
	}
	

	@Override
	public void OnProbeError(int errorCode) {
		setWifiState();
		showDialog();

	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is collapsed on every resume, which also sets the list button's tag before it
		// can be clicked.
		setWifiListState(false);
		// 动画进行中时不刷新状态
		if (!is_startAnim) {
			setWifiState();
		}
	}

	/**
	 * 设置状态
	 */
	private void setWifiState() {

		// Clears the busy flag and cancels the pending timer, so no new timeout is scheduled after
		// the status is drawn.
		is_startAnim = false;

		if(mTimeoutTimerBegin){
			m_TimeoutTimer.cancel();
			m_TimeoutTimer = null;
			mTimeoutTimerBegin = false;
		}
		
		// The list is refreshed on every redraw, so scan results appear even when the list is
		// hidden.
		updateNetworkList();

		String currentSSID = mWLanController.getCurrentSSID();

		// Branch order decides the status: a connected Wi-Fi with a known SSID first, then mobile
		// data, then offline. Each branch writes state and tag for showDialog.
		if (wifiIsConn(getActivity()) && currentSSID != null) {
			if (mWLanController.isWISPrSSID(currentSSID)) {
				// 是合作热点的wifi
				if (mWLanController.isNetworkAvailable()) {
					// 已处于上线状态
					wifiStateImg.setBackgroundResource(R.mipmap.main_online_img);
					wifiStateText.setText("已上线,请放心使用");
					// A false tag makes onClick log off; the true tag in the else branch makes it
					// log in.
					connect_btn.setTag(false);
					connect_btn.setText("下线");

					state = "已连接到合作热点" + currentSSID + "已上线";
					tag = 1;
				} else {
					// 处于连接，未上线
					wifiStateImg
							.setBackgroundResource(R.mipmap.main_offline_img);
					wifiStateText.setText("已连接，请上线");

					connect_btn.setTag(true);
					connect_btn.setText("上线");
					// 显示
					connect_btn.setBackgroundResource(R.drawable.hotrecommand_more_btn);
					state = "已连接到合作热点" + currentSSID + "请上线";
					tag = 2;
				}
				connect_btn.setVisibility(View.VISIBLE);
			} else {
				// 普通wifi
				wifiStateImg.setBackgroundResource(R.mipmap.main_online_img);
				wifiStateText.setText("联网成功，请安心上网");
				connect_btn.setVisibility(View.GONE);
				state = "已连接" + currentSSID;
				tag = 3;
			}
			ssidText.setVisibility(View.VISIBLE);
			ssidText.setText(currentSSID);
		} else if (mobileNetIsConn(getActivity())) {
			wifiStateImg.setBackgroundResource(R.mipmap.main_online_img);
			wifiStateText.setText("");
			ssidText.setVisibility(View.VISIBLE);
			ssidText.setText("3G");
			connect_btn.setVisibility(View.GONE);
			state = "正在使用3G网络";
			tag = 4;
		} else {
			// 离线
			wifiStateImg.setBackgroundResource(R.mipmap.main_offline_img);
			wifiStateText.setText("网络不可用");
			ssidText.setVisibility(View.GONE);

			connect_btn.setVisibility(View.GONE);
			state = "未联网";
			tag = 5;
		}
		
		wifiList_btn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reads state as written by the last setWifiState, so it must follow that call. Its branch
	 * tests mirror setWifiState, so the notice matches the drawn status unless the network changed
	 * in between.
	 */
	public void showDialog(){
		String currentSSID = mWLanController.getCurrentSSID();

		if (wifiIsConn(getActivity()) && currentSSID != null) {
			if (mWLanController.isWISPrSSID(currentSSID)) {
				// 是合作热点的wifi
				if (mWLanController.isNetworkAvailable()) {

					frame.setVisibility(View.VISIBLE);
					((TextView) frame.findViewById(R.id.dialog_title_text))
							.setText("提示");
					((TextView) frame.findViewById(R.id.dialog_content_text))
							.setText(state);
					Button dialog_btn = (Button) frame.findViewById(R.id.dialog_btn);
					dialog_btn.setText("确定");

					dialog_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							frame.setVisibility(View.GONE);
						}
					});
				} else {
					frame.setVisibility(View.VISIBLE);
					((TextView) frame.findViewById(R.id.dialog_title_text))
							.setText("提示");
					((TextView) frame.findViewById(R.id.dialog_content_text))
							.setText(state);
					Button dialog_btn = (Button) frame.findViewById(R.id.dialog_btn);
					dialog_btn.setText("确定");

					dialog_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							frame.setVisibility(View.GONE);
						}
					});
				}
			} else {
				frame.setVisibility(View.VISIBLE);
				((TextView) frame.findViewById(R.id.dialog_title_text))
						.setText("提示");
				((TextView) frame.findViewById(R.id.dialog_content_text))
						.setText(state);
				Button dialog_btn = (Button) frame.findViewById(R.id.dialog_btn);
				dialog_btn.setText("确定");

				dialog_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						frame.setVisibility(View.GONE);
					}
				});
			}
		} else if (mobileNetIsConn(getActivity())) {
			frame.setVisibility(View.VISIBLE);
			((TextView) frame.findViewById(R.id.dialog_title_text)).setText("提示");
			((TextView) frame.findViewById(R.id.dialog_content_text))
					.setText(state + "点击‘更多wifi’按钮，可连接附近可用wifi");
			Button dialog_btn = (Button) frame.findViewById(R.id.dialog_btn);
			dialog_btn.setText("确定");

			dialog_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					frame.setVisibility(View.GONE);
				}
			});
		} else {
			// 离线
			frame.setVisibility(View.VISIBLE);
			((TextView) frame.findViewById(R.id.dialog_title_text)).setText("提示");
			((TextView) frame.findViewById(R.id.dialog_content_text))
					.setText("点击‘更多wifi’按钮，可连接附近可用wifi");
			Button dialog_btn = (Button) frame.findViewById(R.id.dialog_btn);
			dialog_btn.setText("确定");

			dialog_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					frame.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * 3g网是否连接了
	 * **/
	public static boolean mobileNetIsConn(Context context) {
		// getNetworkInfo(TYPE_MOBILE) can return null, for example on a device with no mobile
		// radio, which is treated as not connected.
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null) {
			return mobile.isConnected();
		} else
			return false;

	}

	/**
	 * 更新Wifi列表
	 */
	private void updateNetworkList() {

		// Refills in place because the adapter holds this same list; setSelection(0) scrolls back
		// to the top.
		aHotspotList.clear();
		aHotspotList.addAll(mWLanController
				.getNetworkList());

		// The scan progress stays visible while the list is empty.
		if (aHotspotList.size() > 0) {
			wifiProgressView.setVisibility(View.GONE);
		}
		listAdapter.notifyDataSetChanged();
		wifi_list.setSelection(0);
	}

	/**
	 * 设置wifi列表显示状态
	 * 
	 * @param isShow
	 */
	private void setWifiListState(boolean isShow) {
		if (isShow) {
			// Five scan retries are allowed while the list is shown; a false tag makes the next
			// click collapse the list.
			scanNum = 5;
			wifiList_btn.setTag(false);
			wifiList_btn.setText("返回");
			wifiListView.setVisibility(View.VISIBLE);
			wifiProgressView.setVisibility(View.VISIBLE);
		} else {
			scanNum = 0;
			wifiList_btn.setTag(true);
			wifiList_btn.setText("查看更多可用WiFi");
			wifiListView.setVisibility(View.GONE);
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {

			switch (v.getId()) {
			// 国内热点
			case R.id.titleback_btn:
			case R.id.Countrywifi_btn:
				Intent intent = new Intent(getActivity(),
						SsidActivity.class);
				startActivity(intent);
				break;
			// 上下线按钮
			case R.id.home_connect_btn:

				// The tag set by setWifiState decides the action: true logs in, false logs off.
				if ((Boolean) v.getTag()) {
					if (user != null) {
						// 上线
						show_animation("正在上线。。。", mWLanController.getCurrentSSID(),
								120000);
						String currentSSID = mWLanController.getCurrentSSID();
						mWLanController.Login(currentSSID,
								user.getUserName(), user.getPassWord());
					} else {
						// Without a saved user, only the current status is shown; no login is
						// attempted.
						showDialog();
					}

				} else {
					// 下线
					offLine();
				}
				break;
			case R.id.home_otherwifi_btn:
				// 连接其他wifi
				if ((Boolean) v.getTag()) {
					// The first retry is posted before setWifiListState sets scanNum to 5, which
					// is fine because it only runs 5 s later.
					mHandler.sendEmptyMessageDelayed(SCANTIMEOUT, 5 * 1000);
					if (mWLanController.isWIFIEnable()) {
						// wifi状态开启,则进行扫描
						mWLanController.scanNetworks();
					} else {
						// wifi状态未开启,则开启wifi
						mWLanController.openWiFi();
					}
					// 显示wifi列表
					setWifiListState(true);
					updateNetworkList();
				} else {
					setWifiListState(false);
					setWifiState();
				}
				break;
			default:
				break;
			}
	}

	/**
	 * 下线操作
	 */
	public void offLine() {
		// The 30 s timer covers the account request plus Logoff. With no user, nothing is sent and
		// the timer's ANIM_TIME_OUT ends the animation.
		show_animation("正在下线。。。", "", 30000);
		getAccountInfo(true, true);
	}

	/**
	 * Posts the user name. On success it logs off; on the first failure it retries once with
	 * isRetry false, and after a second failure it logs off anyway, so with isOffLine both
	 * outcomes reach Logoff.
	 */
	private void getAccountInfo(final boolean isOffLine, final boolean isRetry) {
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		if (user != null) {

			parameters.add(new BasicNameValuePair("userName", user
					.getUserName()));
			HttpController.getInstance().exe(parameters,
					"http://wifi-portal.example/TotalWifi/api/user.do?m=getAccountInfo",
					new HttpCallBack() {
						public void onSuccess(String response) {
							if (isOffLine) {
								mWLanController.Logoff();
							}
						}

						public void onFail(String response) {
							// 失败时重试一次，再失败直接下线
							if (isRetry) {
								getAccountInfo(isOffLine, false);
							} else {
								if (isOffLine) {
									mWLanController.Logoff();
								}
							}
						}
					});
		}
	}

	/**
	 * wifi是否已打开网络连接状态
	 * 
	 * @param context
	 * @return
	 */
	public static boolean wifiIsConn(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A missing Wi-Fi NetworkInfo is treated as not connected.
		if (mWifi != null) {
			return mWifi.isConnected();
		} else
			return false;
	}

	/**
	 * One-shot task scheduled by show_animation; it fires unless setWifiState cancels the timer
	 * first.
	 */
	private class AnimTask extends TimerTask {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(ANIM_TIME_OUT);
		}
	}
	
}
