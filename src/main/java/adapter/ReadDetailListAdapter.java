/*
 * Binds the entries of one travel note to rows of a list. Each row shows a RecordItem's time,
 * text, praise count and picture or video cover, while the collection count, city and view count
 * come from the single Record shared by every row. getView reuses row views through Holder and
 * rebinds each field and listener on every call, so a recycled row does not keep the previous
 * entry's state. Tapping the praise box first looks for a stored user and sends the user to
 * LoginActivity if there is none. Otherwise it plays getanimation and calls praiseTravelNoteItem,
 * whose signed GET request updates the RecordItem, refreshes the list and clears cached data for
 * the detail URL only after the server reports success.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bean.Record;
import bean.RecordItem;
import bean.UserBean;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lx.triptogether.LoginActivity;
import com.lx.triptogether.R;
import com.lx.triptogether.TripTogetherApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

import utils.CacheUtil;
import utils.Methodstatic;
import utils.SharedPreferencesUtils;

public class ReadDetailListAdapter extends BaseAdapter {
	private Context mContext;
	private List<RecordItem> list;
	private LayoutInflater mLayoutInflater;
	private ImageLoader loader;
	private DisplayImageOptions options;
	/**
	 * Travel note shown by every row; only its totals and city are read from it.
	 */
	Record record;
	String TAG = "ReadDetailListAdapter";
	/**
	 * Refreshed from SharedPreferencesUtils on each praise tap rather than once at construction,
	 * so a login made after the adapter was built is picked up.
	 */
	String account = "";
	UserBean user;
	CacheUtil cache;
	/**
	 * Detail page address passed in by the caller; used only as the key when clearing CacheUtil
	 * entries after a successful praise.
	 */
	String read_detai_url="";

	public ReadDetailListAdapter(Context context, List<RecordItem> list,String detailUrl,
			Record record) {
		this.mContext = context;
		this.list = list;
		this.record = record;
		this.mLayoutInflater = LayoutInflater.from(mContext);
		loader = Methodstatic.getImageLoader();
		options = Methodstatic.getOptions(0);
		read_detai_url=detailUrl;
		cache = new CacheUtil();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressWarnings("all")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The Holder is stored as the row's tag so later binds of a recycled row skip the
		// findViewById lookups.
		Holder holder = null;
		if (convertView == null) {
			convertView = this.mLayoutInflater.inflate(
					R.layout.activity_read_detial_list_item, null);
			holder = new Holder();
			holder.read_detail_item_scene = (ImageView) convertView
					.findViewById(R.id.read_detail_item_scene);
			holder.read_detail_item_time = (TextView) convertView
					.findViewById(R.id.time_tv);
			holder.read_detail_item_zan_num = (TextView) convertView
					.findViewById(R.id.zannum_tv);
			holder.content_tv = (TextView) convertView
					.findViewById(R.id.descrotion_tv);
			holder.read_detail_item_zan = (CheckBox) convertView
					.findViewById(R.id.read_detail_item_zan);
			holder.play_v = convertView.findViewById(R.id.play);
			holder.collect_chb = (CheckBox) convertView
					.findViewById(R.id.collect_chb);
			holder.collect_tv = (TextView) convertView
					.findViewById(R.id.collnum_tv);
			holder.loc_iv = (ImageView) convertView.findViewById(R.id.loc_pic);
			holder.see_num = (TextView) convertView.findViewById(R.id.numsee_tv);
			holder.loc_tv = (TextView) convertView.findViewById(R.id.loc_tv);
			holder.share_btn = (ImageView) convertView.findViewById(R.id.share_iv);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Header values come from record, not from the row's item, so they are the same on every
		// row.
		holder.collect_tv.setText(record.getFavTotal() + "  ");
		holder.loc_tv.setText(record.getTravelCity());
		Log.e("record.getViewTotal()", record.getViewTotal() + "====   "
				+ record.getFavTotal()+"---"+record.getTravelCity());
		holder.see_num.setText(record.getViewTotal() + " 浏览量");
		holder.read_detail_item_time.setText(list.get(position).getCreateTime());
		holder.read_detail_item_zan_num.setText(" "
				+ list.get(position).getPraiseTotal() + " ");
		holder.content_tv.setText(list.get(position).getContent());

		// Media that is non-empty and does not end in mp4 is treated as a picture and shown
		// directly. Otherwise any pending load for this recycled ImageView is cancelled and the
		// image cleared, so an earlier slow request cannot paint another row's picture into it.
		if (!TextUtils.isEmpty(list.get(position).getMediaUrl())&&!list.get(position).getMediaUrl().endsWith("mp4")) {
			loader.displayImage(
					"http://app-server.example/yms/"
							+ list.get(position).getMediaUrl(),
					holder.read_detail_item_scene);
		} else {
			loader.cancelDisplayTask(holder.read_detail_item_scene);
			holder.read_detail_item_scene.setImageDrawable(null);
		}

		// When both media and a cover exist, the cover replaces whatever the previous step showed
		// and a tap plays the media as video/mp4. For example media a.mp4 with cover c.jpg is
		// first cleared, then shows c.jpg and plays a.mp4 on tap; media p.jpg with no cover shows
		// p.jpg and has no tap action.
		if (!TextUtils.isEmpty(list.get(position).getMediaUrl())
				&& !TextUtils.isEmpty(list.get(position).getCoverPic())) {
			loader.displayImage(
					"http://app-server.example/yms/"
							+ list.get(position).getCoverPic(),
					holder.read_detail_item_scene);
			holder.read_detail_item_scene
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Uri uri = Uri
									.parse("http://app-server.example/yms/"
											+ list.get(position).getMediaUrl());
							Intent it = new Intent(Intent.ACTION_VIEW);
							Log.v("URI:::::::::", uri.toString());
							it.setDataAndType(uri, "video/mp4");
							mContext.startActivity(it);
						}
					});
		} else {
			// Clearing the listener keeps a recycled row from playing a previous row's video.
			holder.read_detail_item_scene.setOnClickListener(null);
		}

		// The box mirrors the server's isPraise flag each time the row is bound.
		if (list.get(position).getIsPraise() == 1) {
			holder.read_detail_item_zan.setChecked(true);
		} else {
			holder.read_detail_item_zan.setChecked(false);
		}
		// Final copy so the anonymous listener can reach this row's views.
		final Holder rowHolder = holder;
		holder.read_detail_item_zan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				user = SharedPreferencesUtils.getUser(mContext);
				if (user != null)
					account = user.getAccount();
				else
					account = "";

				if (user == null) {
					Toast.makeText(mContext, "请先登录", Toast.LENGTH_SHORT).show();
					// Undo the toggle the tap already made, since no praise is sent without a
					// login.
					rowHolder.read_detail_item_zan.setChecked(false);
					Intent intent = new Intent(mContext, LoginActivity.class);
					intent.putExtra("tag", 1);
					mContext.startActivity(intent);

				} else {

					getanimation(v);
					// A CheckBox has already flipped its checked state when onClick runs, so
					// isChecked here is the state the user asked for. The box is set back at once
					// and the server decides the result: asking for checked sends status 1, asking
					// for unchecked sends -1. The box only changes for real when
					// notifyDataSetChanged rebinds the row after success.
					if (rowHolder.read_detail_item_zan.isChecked()) {
						rowHolder.read_detail_item_zan.setChecked(false);
						praiseTravelNoteItem(account, "1", position);
					} else {
						rowHolder.read_detail_item_zan.setChecked(true);
						praiseTravelNoteItem(account, "-1", position);
					}
				}

			}
		});

		// The collect box only animates; nothing is sent and its checked state is left to the
		// CheckBox itself.
		holder.collect_chb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getanimation(v);
			}
		});
		// Play overlay for content types 1 and 4; every other type hides it.
		if (list.get(position).getcType() == 1
				|| list.get(position).getcType() == 4) {
			holder.play_v.setVisibility(View.VISIBLE);
		} else {
			holder.play_v.setVisibility(View.GONE);
		}

		// Location, time and view count appear only on the first row, so the shared header values
		// are not repeated. Both branches set visibility because rows are recycled between
		// positions.
		if (position > 0) {
			holder.loc_iv.setVisibility(View.GONE);
			holder.loc_tv.setVisibility(View.GONE);
			holder.read_detail_item_time.setVisibility(View.GONE);
			holder.see_num.setVisibility(View.GONE);
		} else {
			holder.loc_iv.setVisibility(View.VISIBLE);
			holder.loc_tv.setVisibility(View.VISIBLE);
			holder.read_detail_item_time.setVisibility(View.VISIBLE);
			holder.see_num.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Views of one row, looked up once at inflation and kept as the row's tag.
	 */
	class Holder {

		ImageView read_detail_item_scene, loc_iv,share_btn;
		TextView read_detail_item_time, read_detail_item_zan_num, content_tv,
				collect_tv, see_num, loc_tv;
		View play_v;
		CheckBox read_detail_item_zan, collect_chb;

	}

	/**
	 * 设置动画
	 * 
	 * @param view
	 */
	public void getanimation(View view) {
		// Shrinks the view to a tenth, moves it about 100 px right and 100 px up and fades it out
		// over 2000 ms with one shared interpolator. No fill-after is set, so the view returns to
		// its normal look when the animation ends.
		Animation scaleAnimation = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f);
		Animation translateAnimation = new TranslateAnimation(0.1f, 100, 0.1f, -100);
		Animation alphaAnimation = new AlphaAnimation(1, 0);
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(translateAnimation);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setDuration(2000);
		view.startAnimation(animationSet);
	}

	/**
	 * 点赞或取消点赞
	 */
	public void praiseTravelNoteItem(String account, final String status,
			final int position) {

		// 签名：参数按字母顺序排序后用&连接(不含signature)，再做HmacSHA1计算
		TreeMap<String, Object> treeMap = new TreeMap<String, Object>();

		// TreeMap supplies the sorted key order the signature needs, whatever the order of these
		// put calls.
		treeMap.put("account", account);
		treeMap.put("status", status);
		treeMap.put("travelNoteItemId", list.get(position).getId());

		String param = Methodstatic.generateParamStr(treeMap);

		// The signature is appended after the parameter string it covers, so it is not part of its
		// own input.
		String url = "http://app-server.example:8080/yms/travelnoteapi.i?m=praiseTravelNote&"
				+ param + "&signature="
				+ Methodstatic.getHmacSHA1(param, "YOUR_SIGNING_KEY");

		Log.i(TAG, "url=====" + url);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i(TAG, "responseInfo====" + responseInfo.result);
				try {
					JSONObject jObject = new JSONObject(responseInfo.result);
					// Only MsgCode 000000 counts as success; both branches show MsgText to the
					// user.
					if (jObject.getString("MsgCode").equals("000000")) {
						// The local count moves by one in step with status, so the new totals are
						// not fetched again. Status 1 sets isPraise to 1 and adds one, any other
						// status sets 0 and subtracts one; 7 praises become 8 after a praise and 6
						// after an undo.
						if (status.equals("1")) {
							list.get(position).setIsPraise(1);
							list.get(position).setPraiseTotal(
									list.get(position).getPraiseTotal() + 1);

						} else {
							list.get(position).setIsPraise(0);
							list.get(position).setPraiseTotal(
									list.get(position).getPraiseTotal() - 1);

						}
						// Rebinding the rows also sets each praise box from the updated isPraise.
						notifyDataSetChanged();
						Toast.makeText(TripTogetherApplication.getInstance(),
								jObject.getString("MsgText"),
								Toast.LENGTH_SHORT).show();
                         // Drops the entries CacheUtil keeps for read_detai_url under merchant and
                         // url_time, so stored detail data does not outlive the change in praise.
                         cache.removeCache(TripTogetherApplication.getInstance(),"merchant",
								read_detai_url, 5);
						 cache.removeCache(TripTogetherApplication.getInstance(),"url_time",
							read_detai_url, 5);
					} else {
						Toast.makeText(TripTogetherApplication.getInstance(),
								jObject.getString("MsgText"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// A JSON parse error or a missing MsgCode or MsgText is only printed; the list
					// then stays as it was.
					e.printStackTrace();
				}
			}

			// A network failure leaves the row unchanged, since the box was already restored
			// before the request.
			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});

	}
}
