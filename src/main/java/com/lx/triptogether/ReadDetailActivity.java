/*
 * Loads one travel note by its travelId with a GET signed via Methodstatic.getHmacSHA1, and fills
 * the detail screen from the JSON reply. When the request fails or is refused, it falls back to a
 * disk cache keyed by the request URL. parseInfo turns the reply into the shared record, itemList,
 * listUrls and evaluateList fields, which the grid adapter, the comment adapter and the click
 * handlers then read. Praise, favorite, follow and comment each send their own signed request, and
 * update counters, check boxes or lists only when the reply's MsgCode is "000000". Most actions
 * need a logged-in user, re-read in onStart, and otherwise open the login screen; several also
 * need record to have been set by a finished load.
 */
package com.lx.triptogether;

import adapter.YjPinglunAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import bean.MerchantEvaluate;
import bean.Record;
import bean.RecordItem;
import bean.UserBean;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import dbUtils.DBUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import selbero.ChatActivity;

import listener.MyImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CacheUtil;
import utils.Methodstatic;
import utils.SharedPreferencesUtils;

import view.MyGridview;
import view.MyListview;

/**
 * 
 * 说明：游记详情界面
 * 
 */
public class ReadDetailActivity extends Activity implements OnClickListener {
	/**
	 * 标题行的返回button
	 */
	private Button back_btn;
	/**
	 * 标题行的titleTV
	 */
	private TextView title_tv;
	/**
	 * 游记详情Item的内容
	 */
	TextView day_tv, lx_tv, q_tv, loc_tv, collnum_tv, zannum_tv, time_tv, seenum_tv, des_tv;
	private TextView plnum_tv;
	/**
	 * 点赞和收藏的checkbox
	 */
	CheckBox read_detail_item_zan, collect_chb;
	/**
	 * 游记详情Item中的gridview
	 */
	private MyGridview myGridview;
	/**
	 * 游记详情Item中的gridiew的Adapter
	 */
	private MyGVAdapter myGVAdapter;
	/**
	 * 游记详情Item中的listview
	 */
	private MyListview pllistview, mListView;
	/**
	 * 游记详情Item中的listView的Adapter
	 */
	private YjPinglunAdapter pladapter;
	/**
	 * 游记详情Item中的头像和单张图片
	 */
	private ImageView icon, pic;
	/**
	 * 游记详情Item中的视频
	 */
	View video;
	/**
	 * 游记详情Item中的评论button和聊天button
	 */
	private Button pl_btn, chat_btn;
	private Button gz_btn;
	private EditText pl_et;
	private TextView name_tv;
	/**
	 * 图片缓存器
	 */
	private ImageLoader loader;
	/**
	 * Image display options; when the note has a header image, parseInfo rebuilds them from half
	 * the avatar width, and the grid and single picture loaded afterwards use that value.
	 */
	private DisplayImageOptions options;
	/**
	 * 各信息项的布局
	 */
	RelativeLayout q_layout, lx_layout, days_layout, btn_layout, pic_layout, lpl_layout, loc_layout;
	/**
	 * 视频播放器以及widline的View
	 */
	VideoView videoView;
	View widline;

	/**
	 * Screen width in pixels, read once in onCreate; it is the width of the single picture and
	 * both sides of the video view.
	 */
	int widthscreen;

	/**
	 * Id of the note to show, from the launching Intent's "travelId" extra; every note request
	 * sends it.
	 */
	private String travelId;
	/**
	 * Note parsed by parseInfo; it stays null until a load succeeds, and the check box and button
	 * handlers test for that before using it.
	 */
	private Record record;
	private ImageView share_iv;
	/**
	 * Media items of the note, filled by parseInfo; MyGVAdapter holds this same list object, so
	 * appending to it and calling notifyDataSetChanged updates the grid.
	 */
	List<RecordItem> itemList = new ArrayList<RecordItem>();
	/**
	 * Account of the logged-in user, set by the praise and favorite handlers just before they send
	 * a request; empty when there is no user.
	 */
	String account;
	/**
	 * Logged-in user or null; reloaded in onStart so that returning from the login screen enables
	 * the actions.
	 */
	private UserBean user;
	DBUtil dbUtil;
	PopupWindow popupWindow;
	/**
	 * Full signed getTravelNote URL of the last load; it keys both disk cache entries, so cached
	 * replies are kept per account and note.
	 */
	String read_detai_url = "";
	CacheUtil cacheUtil = new CacheUtil();
	/**
	 * Comments shown by pladapter, which holds this same list; parseInfo fills it and
	 * evaluateTravelNote changes it.
	 */
	List<MerchantEvaluate> evaluateList = new ArrayList<MerchantEvaluate>();
	/**
	 * Media URLs in item order, passed to the picture viewer so that the tapped grid position
	 * indexes into it.
	 */
	ArrayList<String> listUrls = new ArrayList<String>();
	/**
	 * Absolute URL of the single picture, or of the video cover. parseInfo displays it, and
	 * savePic saves it when the popup's confirm button is pressed.
	 */
	String loadurl;

	/**
	 * Avatar path from the launching Intent's "headImg" extra; parseInfo copies it into record,
	 * and that decides whether the avatar is loaded or a default icon is shown.
	 */
	String headImg = "";

	/**
	 * The image loader, options, user and views must exist before loadData runs, because its
	 * callbacks fill those views. The account sent is empty when nobody is logged in.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_detail);

		loader = Methodstatic.getImageLoader();
		widthscreen = Methodstatic.getScreenWidth(this);
		user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
		dbUtil = new DBUtil(TripTogetherApplication.getInstance());
		options = Methodstatic.getOptions(0);
		initUi();
		initPop();
		Intent intent = getIntent();
		travelId = intent.getStringExtra("travelId");
		if (user == null) {
			loadData("", travelId);
		} else {
			loadData(user.getAccount(), travelId);
		}
	}

	/**
	 * Finds and wires the views. Both adapters get the empty itemList and evaluateList up front,
	 * so parseInfo only has to fill the lists and notify.
	 */
	private void initUi() {
		back_btn = (Button) findViewById(R.id.titleback_btn);
		back_btn.setOnClickListener(this);
		btn_layout = (RelativeLayout) findViewById(R.id.btn_layout);
		btn_layout.setOnClickListener(this);
		pic = (ImageView) findViewById(R.id.onlyImg);
		video = findViewById(R.id.video_view);

		pic_layout = (RelativeLayout) findViewById(R.id.pic_layout);
		videoView = (VideoView) findViewById(R.id.videoView);

		pllistview = (MyListview) findViewById(R.id.pl_lv);
		pladapter = new YjPinglunAdapter(this, evaluateList, 1);
		pllistview.setAdapter(pladapter);
		icon = (ImageView) findViewById(R.id.icon);
		pl_btn = (Button) findViewById(R.id.pl_btn);
		pl_btn.setOnClickListener(this);
		pl_et = (EditText) findViewById(R.id.pinglun_et);
		headImg = getIntent().getStringExtra("headImg");
		plnum_tv = (TextView) findViewById(R.id.pl_tv);
		name_tv = (TextView) findViewById(R.id.name_tv);
		title_tv = (TextView) findViewById(R.id.title_tv);
		myGridview = (MyGridview) findViewById(R.id.mygridview);
		myGridview.setVerticalSpacing(2);
		myGVAdapter = new MyGVAdapter(this, itemList);
		myGridview.setAdapter(myGVAdapter);
		
		loc_layout = (RelativeLayout) findViewById(R.id.loc_layout);

		// Opens the picture viewer on the tapped item; position matches listUrls because parseInfo
		// fills both in the same loop.
		myGridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Intent item_intent = new Intent(ReadDetailActivity.this, DetailsPicItemActivity.class);
				item_intent.putExtra("urls", listUrls);
				item_intent.putExtra("tag", 0);
				item_intent.putExtra("index", position);
				item_intent.putExtra("content", record.getTitle());
				startActivity(item_intent);
			}
		});

		loc_tv = (TextView) findViewById(R.id.loc_tv);
		collnum_tv = (TextView) findViewById(R.id.collnum_tv);
		zannum_tv = (TextView) findViewById(R.id.zannum_tv);
		time_tv = (TextView) findViewById(R.id.time_tv);
		seenum_tv = (TextView) findViewById(R.id.numsee_tv);
		des_tv = (TextView) findViewById(R.id.des_tv);
		read_detail_item_zan = (CheckBox) findViewById(R.id.read_detail_item_zan);
		collect_chb = (CheckBox) findViewById(R.id.collect_chb);
		gz_btn = (Button) findViewById(R.id.guanzhu_btn);
		gz_btn.setOnClickListener(this);
		chat_btn = (Button) findViewById(R.id.chat_btn);
		chat_btn.setOnClickListener(this);
		// Praise toggle. The check box has already flipped when this runs, so isChecked() is the
		// state the user asked for. Without a user or a loaded record, the box is reset to
		// unchecked, and praising one's own note is refused locally. Otherwise status "1" adds the
		// praise and "-1" removes it.
		read_detail_item_zan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (user != null) {
					account = user.getAccount();
				} else
					account = "";
				if (user == null) {
					Toast.makeText(ReadDetailActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					read_detail_item_zan.setChecked(false);
					Intent intent = new Intent(ReadDetailActivity.this, LoginActivity.class);
					intent.putExtra("tag", 1);
					startActivity(intent);
				} else if (record == null) {
					read_detail_item_zan.setChecked(false);
				} else {
					if (read_detail_item_zan.isChecked()) {
						if (user.getAccount().equals(record.getAccount())) {
							read_detail_item_zan.setChecked(false);
							Toast.makeText(ReadDetailActivity.this, "不能点赞自己的游记",
									Toast.LENGTH_SHORT).show();
						} else {
							praiseTravelNote(account, "1", travelId);
						}
					} else {
						praiseTravelNote(account, "-1", travelId);
					}
				}

			}
		});

		// Same flow as the praise toggle, but for favorites; the loaded record is passed so the
		// callback can update its count and the local database.
		collect_chb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (user != null) {
					account = user.getAccount();
				} else
					account = "";
				if (user == null) {
					Toast.makeText(ReadDetailActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					collect_chb.setChecked(false);
					Intent intent = new Intent(ReadDetailActivity.this, LoginActivity.class);
					intent.putExtra("tag", 1);
					startActivity(intent);
				} else if (record == null) {
					collect_chb.setChecked(false);
				} else {
					if (collect_chb.isChecked()) {
						if (user.getAccount().equals(record.getAccount())) {
							collect_chb.setChecked(false);
							Toast.makeText(ReadDetailActivity.this, "不能收藏自己的游记",
									Toast.LENGTH_SHORT).show();
						} else {
							favoriteTravelNote(account, travelId, "1", record);
						}
					} else {
						favoriteTravelNote(account, travelId, "-1", record);
					}
				}

			}
		});

		lx_tv = (TextView) findViewById(R.id.lx_tv);
		day_tv = (TextView) findViewById(R.id.day_tv);
		q_tv = (TextView) findViewById(R.id.q_tv);
		lx_layout = (RelativeLayout) findViewById(R.id.line_layout);
		days_layout = (RelativeLayout) findViewById(R.id.days_layout);
		q_layout = (RelativeLayout) findViewById(R.id.q_layout);
		lpl_layout = (RelativeLayout) findViewById(R.id.lpl_layout);
		widline = findViewById(R.id.widline);
		share_iv = (ImageView) findViewById(R.id.share_iv);
		// Made clickable explicitly so that taps on the icon reach onClick as the share action.
		share_iv.setClickable(true);
		share_iv.setOnClickListener(this);

	}

	/**
	 * Builds the confirm popup for saving the single picture. A background drawable is set
	 * together with focusable and outside-touchable, so a touch outside or the back key can
	 * dismiss it. Its two buttons are handled in onClick.
	 */
	public void initPop() {

		popupWindow = new PopupWindow(this);
		View view = LayoutInflater.from(this).inflate(R.layout.pop_gz_layout, null);
		Button sure_btn = (Button) view.findViewById(R.id.sure_btn);
		Button del_btn = (Button) view.findViewById(R.id.del_btn);
		TextView sure_tv = (TextView) view.findViewById(R.id.sure_tv);
		sure_tv.setText("确定保存这张图片吗？");
		popupWindow.setContentView(view);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);

		ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.white));
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		sure_btn.setOnClickListener(this);
		del_btn.setOnClickListener(this);
	}

	/**
	 * Only the first key-down of a back press finishes the activity; repeated events from a held
	 * key go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 收藏旅游信息
	 * 
	 * @param account
	 * @param travelNoteId
	 * @param status
	 */
	public void favoriteTravelNote(final String account, final String travelNoteId,
			final String status, final Record record) {
		// Sends a signed GET with account, status and travelNoteId. On MsgCode "000000" it moves
		// the favorite count by one in the direction of status (7 becomes 8 for "1", 6 for "-1")
		// and adds or removes the note in the local collect table. Otherwise the server's MsgText
		// is shown.
		HttpUtils httpUtils = new HttpUtils();
		// 在这里添加你的参数名和对应的值
		TreeMap<String, Object> maps = new TreeMap<String, Object>();
		maps.put("account", account);
		maps.put("status", status);
		maps.put("travelNoteId", travelNoteId);
		// The TreeMap iterates in key order, so generateParamStr gets account, status,
		// travelNoteId sorted. The same string is both sent and signed, so both stay in step.
		String param = Methodstatic.generateParamStr(maps);
		String signature = Methodstatic.getHmacSHA1(param, "YOUR_TRAVELNOTE_SECRET");
		String url = "http://app.example:8080/yms/travelnoteapi.i?m=favoriteTravelNote&" + param
				+ "&signature=" + signature;
		Log.e("favoriteTravelNote--->", url);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.e("favoriteTravelNote===", responseInfo.result);
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if (jsonObject.getString("MsgCode").equals("000000")) {
						int num_fav = record.getFavTotal();
						if (status.equals("1")) {
							collect_chb.setChecked(true);
							record.setFavTotal(num_fav + 1);
							collnum_tv.setText((num_fav + 1) + "");
							// The local collect copy changes only after the server reply is
							// accepted.
							dbUtil.insertCollectRecord(account, record);
						} else {
							collect_chb.setChecked(false);
							record.setFavTotal(num_fav - 1);
							collnum_tv.setText((num_fav - 1) + "");
							dbUtil.deleteCollectRecord(account, travelNoteId);
						}
					} else {
						Toast.makeText(TripTogetherApplication.getInstance(),
								jsonObject.getString("MsgText"), Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {

				}
			}


			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(TripTogetherApplication.getInstance(), "网络不可用",
						Toast.LENGTH_SHORT).show();
			}

		});
	}

	/**
	 * 点赞游记
	 * 
	 * @param account
	 * @param travelNoteId
	 * @param status
	 */
	private void praiseTravelNote(final String account, final String status,
			final String travelNoteId) {
		// 在这里添加你的参数名和对应的值
		TreeMap<String, Object> maps = new TreeMap<String, Object>();
		// Same signed GET pattern as favoriteTravelNote, against m=praiseTravelNote. On MsgCode
		// "000000" the praise count moves by one and the check box is set to the requested state;
		// otherwise MsgText is shown.
		maps.put("account", account);
		maps.put("status", status);
		maps.put("travelNoteId", travelNoteId);
		String param = Methodstatic.generateParamStr(maps);
		String signature = Methodstatic.getHmacSHA1(param, "YOUR_TRAVELNOTE_SECRET");
		String url = "http://app.example:8080/yms/travelnoteapi.i?m=praiseTravelNote&" + param
				+ "&signature=" + signature;
		Log.e("url", "-->" + url);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.e("praiseTravelNote", "--->" + responseInfo.result);
				// The count is read before parsing, so both branches start from the value held
				// since the last load or toggle.
				int num_zan = record.getPraiseTotal();
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					Log.e("praise->", record.getPraiseTotal() + "");
					if (jsonObject.getString("MsgCode").equals("000000")) {
						if (status.equals("1")) {
							read_detail_item_zan.setChecked(true);
							record.setPraiseTotal(num_zan + 1);
							zannum_tv.setText((num_zan + 1) + "");
						} else {
							read_detail_item_zan.setChecked(false);
							record.setPraiseTotal(num_zan - 1);
							zannum_tv.setText((num_zan - 1) + "");
						}
					} else {
						Toast.makeText(TripTogetherApplication.getInstance(),
								jsonObject.getString("MsgText"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}


			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

	/**
	 * Re-reads the stored user each time the screen becomes visible, so a login done in
	 * LoginActivity takes effect here; the loaded note is not fetched again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		user = SharedPreferencesUtils.getUser(TripTogetherApplication.getInstance());
	}

	/**
	 * One handler for the title buttons, follow, share, chat, comment and the two popup buttons,
	 * dispatched on view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_layout:
			ReadDetailActivity.this.finish();
			break;
		case R.id.titleback_btn:
			ReadDetailActivity.this.finish();
			break;
		case R.id.guanzhu_btn:
			if (user != null) {
				// The follow request is sent only while tag_guanzhu, taken from the note's
				// isAttention, is 0 and a note is loaded.
				if (tag_guanzhu == 0 && record != null) {
					createAttention(user.getAccount(), record.getAccount(), 1);
				}
			} else {
				Toast.makeText(this, "请先登录再关注", Toast.LENGTH_SHORT).show();
				Intent loginIntent = new Intent(ReadDetailActivity.this, LoginActivity.class);
				loginIntent.putExtra("tag", 1);
				startActivity(loginIntent);
			}
			break;
		case R.id.share_iv:
			// 分享
			if (record == null) {
				break;
			}

			// The share dialog builds its links from the record's htmlUrl and coverPic under the
			// server's /yms/ path, which is why a loaded record is required.
			OnekeyShare oks = new OnekeyShare();
			// 关闭sso授权
			oks.disableSSOWhenAuthorize();
			// title标题，微信、QQ和QQ空间等平台使用
			oks.setTitle("一生之中至少要有两次冲动，一次为奋不顾身的爱情，一次为说走就走的旅行");
			oks.setTitleUrl("http://app.example/yms/" + record.getHtmlUrl());
			// text是分享文本，所有平台都需要这个字段
			oks.setText(record.getTitle());
			oks.setImageUrl("http://app.example/yms/" + record.getCoverPic());
			// url仅在微信（包括好友和朋友圈）中使用
			oks.setUrl("http://app.example/yms/" + record.getHtmlUrl());
			// 启动分享GUI
			oks.show(this);
			break;
		case R.id.chat_btn:
			if (user == null) {
				Intent i = new Intent(this, LoginActivity.class);
				startActivity(i);
			} else if (record != null) {
				// 进入聊天室
				Intent mIntent = new Intent(ReadDetailActivity.this, ChatActivity.class);
				// 想和谁聊天，就把他的registerId放过去
				mIntent.putExtra("targetId", record.getUserCode());
				// 默认聊天对象所在应用的appkey就是自己所在应用的appkey，如果聊天对象来自其他应用
				mIntent.putExtra("targetAppKey", "");
				// 所要显示的标题
				mIntent.putExtra("convTitle", record.getNickName());
				// 在这里进入聊天室
				startActivity(mIntent);
			}

			break;
		case R.id.pl_btn:
			// A comment must be non-empty after trimming and may not keep an inner space. For
			// example, "a b" is rejected while " ab " is sent as "ab", with empty level and title.
			if (user != null) {
				String pl = pl_et.getText().toString();
				if (TextUtils.isEmpty(pl.trim())) {
					Toast.makeText(TripTogetherApplication.getInstance(), "内容不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					if (pl.trim().contains(" ")) {
						Toast.makeText(TripTogetherApplication.getInstance(), "内容不能存在空格",
								Toast.LENGTH_SHORT).show();
					} else {
						// 对接评论接口
						evaluateTravelNote(user.getAccount(), travelId,"", "", pl.trim());
					}
				}
			} else {
				Toast.makeText(this, "请先登录再评论", Toast.LENGTH_SHORT).show();
				Intent loginIntent = new Intent(ReadDetailActivity.this, LoginActivity.class);
				loginIntent.putExtra("tag", 1);
				startActivity(loginIntent);
			}

			break;
		case R.id.del_btn:
			popupWindow.dismiss();
			break;
		// Dismisses the popup, then saves the picture at loadurl, which parseInfo set for a
		// single-item note.
		case R.id.sure_btn:
			popupWindow.dismiss();
			savePic(loadurl);
			break;

		default:
			break;
		}

	}

	/**
	 * Follow state from the last parsed note. With a logged-in user, 1 hides the follow button in
	 * parseInfo, and only 0 lets onClick call createAttention.
	 */
	int tag_guanzhu;

	/**
	 * 关注接口
	 * 
	 * @param fromUserAccount
	 * @param toUserAccount
	 * @param status
	 */
	public void createAttention(String fromUserAccount, String toUserAccount, final int status) {
		// Signs fromUserAccount, toUserAccount and status with its own key and sends a GET to the
		// attention API. On MsgCode "000000" the follow button is restyled with the followed text,
		// gray color and background; otherwise MsgText is shown.
		TreeMap<String, Object> maps = new TreeMap<String, Object>();
		maps.put("fromUserAccount", fromUserAccount);
		maps.put("toUserAccount", toUserAccount);
		maps.put("status", status);
		String param = Methodstatic.generateParamStr(maps);
		String signature = Methodstatic.getHmacSHA1(param, "YOUR_ATTENTION_SECRET");
		String url = "http://app.example:8080/yms/attentionapi.i?m=createAttention&" + param
				+ "&signature=" + signature;
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.e("attention-->", "attention->" + responseInfo.result);
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					if (json.getString("MsgCode").equals("000000")) {
						gz_btn.setText("已关注");
						gz_btn.setTextColor(getResources().getColor(R.color.mine_gray_text_color));
						gz_btn.setBackgroundResource(R.mipmap.nameedit);
					} else {
						Toast.makeText(ReadDetailActivity.this, json.getString("MsgText"),
								Toast.LENGTH_SHORT).show();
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

	/**
	 * 评论接口
	 *
	 * @param account
	 * @param travelId
	 * @param level
	 * @param title
	 * @param content
	 */
	public void evaluateTravelNote(final String account, final String travelId,
								   final String level, final String title, final String content) {
		// Posts a comment. The signature covers the raw, key-sorted parameters, while content and
		// title go into the body after Methodstatic.utf8 under an ISO8859-1 body charset. Changing
		// either encoding therefore changes what is sent but not what is signed.
		TreeMap<String, Object> maps = new TreeMap<String, Object>();
		maps.put("account", account);
		maps.put("content", content);
		maps.put("level", level);
		maps.put("title", title);
		maps.put("travelNoteId", travelId);

		String param = Methodstatic.generateParamStr(maps);
		String url = "http://app.example:8080/yms/travelnoteapi.i?m=evaluateTravelNote";
		HttpUtils httpUtils = new HttpUtils();

		RequestParams params = new RequestParams("ISO8859-1");
		String encodedContent = null;
		String encodedTitle = null;
		try {
			encodedContent = Methodstatic.utf8(content);
			encodedTitle = Methodstatic.utf8(title);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		params.addBodyParameter("account", account);
		params.addBodyParameter("content", encodedContent);
		params.addBodyParameter("title", encodedTitle);
		params.addBodyParameter("level", level);
		params.addBodyParameter("travelNoteId", travelId);
		// This POST is signed with getHmacSHA, unlike the getHmacSHA1 used by the GET requests in
		// this class.
		params.addBodyParameter("signature",
				Methodstatic.getHmacSHA(param, "YOUR_TRAVELNOTE_SECRET"));

		// 调用HttpUtils对象的send()方法;
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.e("evaluateTravelNote", "responseInfo=====" + responseInfo.result);
				try {
					JSONObject object = new JSONObject(responseInfo.result);
					// After an accepted comment, the keyboard is hidden if the input has focus,
					// the field is reset and a toast confirms.
					if (object.getString("MsgCode").equals("000000")) {
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						if (pl_et.hasFocus()) {
							inputMethodManager.showSoftInput(pl_et, InputMethodManager.SHOW_FORCED);
							// 隐藏软键盘
							inputMethodManager.hideSoftInputFromWindow(pl_btn.getWindowToken(), 0);
						}
						Toast.makeText(TripTogetherApplication.getInstance(), "评论成功",
								Toast.LENGTH_SHORT).show();
						pl_et.setText(" ");

						Gson gson = new Gson();
						MerchantEvaluate evaluate = gson.fromJson(object.getString("MsgData"),
								MerchantEvaluate.class);
						// The returned comment gets the current user's avatar before it is listed.
						evaluate.setHeaderImg(user.getHeadImg());
						if (evaluateList.size()>0) {
							for (int i = 0; i < evaluateList.size(); i++) {
								if (evaluateList.get(i).getAccount().equals(user.getAccount())) {
									evaluateList.remove(i);
								}
							}
						}
						// The new comment goes at the end of the shared list, and notifying
						// pladapter redraws it.
						evaluateList.add(evaluate);
						pladapter.notifyDataSetChanged();
					} else {
						Toast.makeText(TripTogetherApplication.getInstance(),
								object.getString("MsgText"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}


			@Override
			public void onFailure(HttpException error, String msg) {
				Log.e("sjf", msg);
			}
		});
	}

	/**
	 * Fetches the note with HttpUtils' own cache expiry set to 0. Its disk cache is kept under the
	 * request URL: a "merchant" entry with the reply body and a "url_time" entry with the
	 * yyyy-MM-dd date it was stored.
	 */
	public void loadData(String account, String travelId) {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.configCurrentHttpCacheExpiry(0);
		TreeMap<String, Object> maps = new TreeMap<String, Object>();
		maps.put("account", account);
		maps.put("travelNoteId", travelId);
		String param = Methodstatic.generateParamStr(maps);
		String url = "http://app.example:8080/yms/travelnoteapi.i?m=getTravelNote&" + param
				+ "&signature=" + Methodstatic.getHmacSHA1(param, "YOUR_TRAVELNOTE_SECRET");
		read_detai_url = url;
		httpUtils.send(HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.e("ReadDetailActivity-->", responseInfo.result);

				String result = cacheUtil.getCache(TripTogetherApplication.getInstance(),
						"merchant", read_detai_url, 5);
				String url_time = cacheUtil.getCache(TripTogetherApplication.getInstance(),
						"url_time", read_detai_url, 5);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

				try {
					JSONObject json = new JSONObject(responseInfo.result);
					if (json.getString("MsgCode").equals("000000")) {
						// A reply whose MsgData is missing or is the text "null" is neither cached
						// nor parsed.
						if (json.has("MsgData") && !json.getString("MsgData").equals("null")) {

							// The fresh reply is cached when nothing is cached, when the date is
							// missing, or when updateCache(url_time) returns true; in that last
							// case an existing pair is removed first. The fresh reply is parsed in
							// every case.
							if (TextUtils.isEmpty(result) || TextUtils.isEmpty(url_time)
									|| cacheUtil.updateCache(url_time)) {
								if (cacheUtil.updateCache(url_time) && !TextUtils.isEmpty(result)) {
									cacheUtil.removeCache(
											TripTogetherApplication.getInstance(), "merchant",
											read_detai_url, 5);
									cacheUtil.removeCache(
											TripTogetherApplication.getInstance(), "url_time",
											read_detai_url, 5);
								}
								cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(),
										"merchant", read_detai_url, responseInfo.result, 5);
								cacheUtil.inserDiskCache(TripTogetherApplication.getInstance(),
										"url_time", read_detai_url,
										dateFormat.format(new Date()), 5);
							}

							parseInfo(responseInfo.result);

						}
					} else {
						// A reply with another MsgCode falls back to the cached body if there is
						// one, and otherwise shows MsgText.
						if (!TextUtils.isEmpty(result)) {
							parseInfo(result);
						} else {
							Toast.makeText(TripTogetherApplication.getInstance(),
									json.getString("MsgText"), Toast.LENGTH_SHORT).show();

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On network failure, the cached body is shown if present.
				String result = cacheUtil.getCache(TripTogetherApplication.getInstance(), "merchant",
						read_detai_url, 5);
				if (!TextUtils.isEmpty(result)) {
					parseInfo(result);
				} else {
					Toast.makeText(TripTogetherApplication.getInstance(), "网络不可用",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Parses a getTravelNote reply body, fresh or cached, into record, then fills the header,
	 * counters, check boxes, media and comment list. Items and comments are appended to the shared
	 * lists rather than replacing them. Any exception ends parsing silently, leaving the views set
	 * so far.
	 */
	public void parseInfo(String result) {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("MsgCode").equals("000000")) {
				Gson gson = new Gson();
				record = gson.fromJson(json.getString("MsgData"), Record.class);
				record.setHeaderImg(headImg);
				tag_guanzhu = record.getIsAttention();
				// The follow button is hidden when the user already follows the author or is the
				// author.
				if (user != null && (tag_guanzhu == 1 ||record.getAccount().equals(user.getAccount()))) {
					gz_btn.setVisibility(View.GONE);
				}
				// Days show only for a non-empty, non-zero value; isEmpty rules out null before
				// parseInt runs. "3" shows "3 天", while "0" hides the row.
				if (!TextUtils.isEmpty(record.getTravelDays()) && !(record.getTravelDays() == null||Integer.parseInt(record.getTravelDays()) == 0)) {
					day_tv.setText(record.getTravelDays() + " 天");
				} else {
					days_layout.setVisibility(View.GONE);
				}
				if (TextUtils.isEmpty(record.getTravelLine())) {
					lx_layout.setVisibility(View.GONE);
				} else {
					lx_tv.setText(record.getTravelLine());
				}

				// Per-person cost follows the same rule; "200" shows "¥ 200 /人".
				if (!TextUtils.isEmpty(record.getPerCost())&&!(record.getPerCost()==null||Integer.parseInt(record.getPerCost())==0)) {
					q_tv.setText("¥ " + record.getPerCost() + " /人");
				} else {
					q_layout.setVisibility(View.GONE);
				}

				time_tv.setText(record.getCreateTime());
				seenum_tv.setText(record.getViewTotal() + " 浏览量");
				// Location is the city, followed by a space and the site when a site is given.
				if (TextUtils.isEmpty(record.getTravelSite())) {
					loc_tv.setText(record.getTravelCity());
				} else {
					loc_tv.setText(record.getTravelCity() + " " + record.getTravelSite());
				}
				collnum_tv.setText(record.getFavTotal() + "");
				des_tv.setText(record.getTitle());
				zannum_tv.setText(record.getPraiseTotal() + "");

				// isFav and isPraise set the initial check box states, compared as the string "1".
				if (record.getIsFav().equals("1")) {
					collect_chb.setChecked(true);
				} else {
					collect_chb.setChecked(false);
				}

				if (record.getIsPraise().equals("1")) {
					read_detail_item_zan.setChecked(true);
				} else {
					read_detail_item_zan.setChecked(false);
				}



				// Items are read from the raw MsgData array through Gson. Null items are skipped
				// for both lists, keeping itemList and listUrls the same length and order.
				JSONArray array_item = json.getJSONObject("MsgData").getJSONArray(
						"travelNoteItemList");
				for (int i = 0; i < array_item.length(); i++) {
					RecordItem recordItem = gson.fromJson(array_item.getString(i), RecordItem.class);
					if (recordItem != null) {
						itemList.add(recordItem);
						listUrls.add(recordItem.getMediaUrl());
					}
				}
				JSONArray array = json.getJSONObject("MsgData").getJSONArray(
						"travelNoteEvaluateList");
				// With no comments the comment section is hidden; otherwise its header shows the
				// count from this reply.
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject jObject = array.getJSONObject(i);
						MerchantEvaluate evaluate = gson.fromJson(jObject.toString(), MerchantEvaluate.class);
						evaluateList.add(evaluate);

					}

					plnum_tv.setText(array.length() + "条评论");
				} else {
					lpl_layout.setVisibility(View.GONE);
				}

				// The author name falls back from nickname to real name to user code, and fills
				// both the card and the title bar.
				if (!TextUtils.isEmpty(record.getNickName())) {
					name_tv.setText(record.getNickName());
					title_tv.setText(record.getNickName());
				} else if (!TextUtils.isEmpty(record.getRealName())) {
					name_tv.setText(record.getRealName());
					title_tv.setText(record.getRealName());
				} else {
					name_tv.setText(record.getUserCode());
					title_tv.setText(record.getUserCode());
				}
				if (!TextUtils.isEmpty(record.getHeaderImg())) {
					
				// Options are rebuilt from half the avatar's layout width, and stay in the field
				// for the pictures loaded later in this method and by the grid.
				options = Methodstatic.getOptions(icon.getLayoutParams().width/2);
				
				loader.displayImage("http://app.example/yms/" + record.getHeaderImg(), icon, options);
				
				} else {
					icon.setBackgroundResource(R.mipmap.bigusericon);
				}
				Log.e("record.getPraiseTotal()", record.getPraiseTotal().toString());

				// More than one item shows the grid. Otherwise the first item fills the width: a
				// cType 1 item shows its cover and plays the video on tap, and any other item
				// shows the picture and offers saving on long press.
				if (itemList.size() > 1) {
					pic.setVisibility(View.GONE);
					myGridview.setVisibility(View.VISIBLE);
					myGVAdapter.notifyDataSetChanged();
				} else {
					pic.setVisibility(View.VISIBLE);
					final RecordItem recordItem = itemList.get(0);
					if (recordItem.getcType() == 1) {
						loadurl = "http://app.example/yms/" + recordItem.getCoverPic();
						video.setVisibility(View.VISIBLE);
						pic_layout.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The video view becomes a square of screen width, and the cover
								// and overlay are hidden while it plays; on completion both are
								// shown again.
								videoView.setVisibility(View.VISIBLE);

								ViewGroup.LayoutParams para = videoView.getLayoutParams();
								para.height = widthscreen;
								para.width = widthscreen;
								videoView.setLayoutParams(para);

								pic.setVisibility(View.GONE);
								video.setVisibility(View.GONE);

								Uri uri = Uri.parse("http://app.example/yms/"
										+ recordItem.getMediaUrl());
								videoView.setVideoURI(uri);
								videoView.start();
								videoView.setOnCompletionListener(new OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mp) {
										pic.setVisibility(View.VISIBLE);
										video.setVisibility(View.VISIBLE);
									}
								});
							}
						});
					} else {
						loadurl = "http://app.example/yms/" + recordItem.getMediaUrl();
						video.setVisibility(View.GONE);
						pic.setOnLongClickListener(new OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								// Returning false leaves the long press unconsumed after the popup
								// opens.
								popupWindow.showAtLocation((View) findViewById(R.id.activity_detail),
										Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
								return false;
							}
						});
					}

					// The picture keeps the item's aspect ratio at full screen width. A 1080-pixel
					// screen and an 800×600 item give picHeight = 1080 × 600 / 800 = 810; integer
					// division truncates.
					int height = recordItem.getImageHeight();
					int width = recordItem.getImageWidth();
					int picHeight = widthscreen * height / width;
					ViewGroup.LayoutParams params = pic.getLayoutParams();
					params.height = picHeight;
					params.width = widthscreen;
					pic.setLayoutParams(params);
					loader.displayImage(loadurl, pic, options, new MyImageLoadingListener(
							loadurl, pic));

					myGridview.setVisibility(View.GONE);
				}
				// Redraws the comment list with the entries appended above.
				pladapter.notifyDataSetChanged();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 保存图片
	 * 
	 * @param url
	 */
	public void savePic(final String url) {

		// Downloads the image at url through the image loader and writes it as PNG into
		// appfiles/loadpics on external storage, creating the folder when absent. The file name is
		// the URL's last path part, so ".../a/b.jpg" becomes b.jpg with PNG content. The quality
		// value 90 has no effect for PNG.
		final String path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/appfiles/loadpics/";
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		final File file = new File(path, url.substring(url.lastIndexOf("/") + 1));
		loader.loadImage(url, new SimpleImageLoadingListener() {

			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				try {
					FileOutputStream outputStream = new FileOutputStream(file);
					loadedImage.compress(Bitmap.CompressFormat.PNG, 90, outputStream);// 将Bitmap压缩成PNG编码存储
					outputStream.flush();
					outputStream.close();
					Toast.makeText(ReadDetailActivity.this, "图片已保存到" + path,
							Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Grid adapter over the activity's itemList; as a non-static inner class it reads the
	 * activity's loader and options fields.
	 */
	public class MyGVAdapter extends BaseAdapter {

		LayoutInflater mLayoutInflater;
		Context context;
		List<RecordItem> list;

		public MyGVAdapter(Context context, List<RecordItem> objects) {
			super();
			this.context = context;
			this.list = objects;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses cell views through the Holder tag. Each cell becomes a square of one third of the
		 * screen width after two 2dp gaps: a 1080-pixel screen with dip2px(2) = 6 gives (1080 -
		 * 12) / 3 = 356 pixels.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.gv_item, null);
				holder = new Holder();
				holder.read_detail_item_scene = (ImageView) convertView.findViewById(R.id.image);
				holder.del_iv = (ImageView) convertView.findViewById(R.id.del_iv);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The delete icon in the shared cell layout is hidden for every cell here.
			holder.del_iv.setVisibility(View.GONE);
			ViewGroup.LayoutParams para = holder.read_detail_item_scene.getLayoutParams();

			int size = (Methodstatic.getScreenWidth(context) - Methodstatic.dip2px(context, 2) * 2) / 3;
			para.height = size;
			para.width = size;
			holder.read_detail_item_scene.setLayoutParams(para);

			// Only non-empty URLs that do not end in mp4 are loaded, so video items get no
			// thumbnail.
			if (!TextUtils.isEmpty(list.get(position).getMediaUrl())
					&& !list.get(position).getMediaUrl().endsWith("mp4")) {
				loader.displayImage("http://app.example/yms/" + list.get(position).getMediaUrl(),
						holder.read_detail_item_scene, options, new MyImageLoadingListener(
								"http://app.example/yms/" + list.get(position).getMediaUrl(),
								holder.read_detail_item_scene));
			}
			return convertView;
		}

		/**
		 * Holds the two image views of one cell, stored as the cell's tag.
		 */
		class Holder {
			ImageView read_detail_item_scene, del_iv;

		}

	}

}
