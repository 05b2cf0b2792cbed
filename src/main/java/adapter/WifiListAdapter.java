/*
 * Shows Wi-Fi scan results as rows with the network name, an icon marking networks WLanController
 * recognises as WISPr, and a signal icon chosen by strength and by whether the network is secured.
 * Rows are inflated once and reused, and each bind looks the child views up again.
 */
package adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lx.triptogether.R;

import java.util.List;

import renmerix.WLanController;

public class WifiListAdapter extends ArrayAdapter<ScanResult> {
	private Context mContext;
	private WLanController mWLanController;
	/**
	 * Indexed by the level from calculateSignalLevel with 5 levels, 0 to 4; the sixth entry
	 * repeats the last icon and lies outside that range.
	 */
	private Integer[] openSignalIcons = { R.mipmap.signal00, R.mipmap.signal11,
			R.mipmap.signal22, R.mipmap.signal33, R.mipmap.signal44,
			R.mipmap.signal44 };
	private Integer[] securedSignalIcons = { R.mipmap.signal0, R.mipmap.signal1,
			R.mipmap.signal2, R.mipmap.signal3, R.mipmap.signal4,
			R.mipmap.signal4 };

	public WifiListAdapter(Context context, List<ScanResult> aList,
			WLanController wLanController) {
		super(context, 0, aList);
		this.mContext = context;
		this.mWLanController = wLanController;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_wifimain_listitem, null);
		}

		ScanResult nScanResult = getItem(position);
		// The row carries its ScanResult as tag so code holding only the view can recover the
		// network.
		convertView.setTag(nScanResult);
		TextView textView = (TextView) convertView.findViewById(R.id.SSID_text);
		textView.setText(nScanResult.SSID);

		// 图标
		View img = convertView.findViewById(R.id.icon_img);
		if (mWLanController.isWISPrSSID(nScanResult.SSID)) {
			img.setBackgroundResource(R.mipmap.aiwifi_icon);
			// text_text is shown on WISPr rows and hidden on the rest, which also resets recycled
			// rows.
			convertView.findViewById(R.id.text_text).setVisibility(View.VISIBLE);
		} else {
			img.setBackgroundResource(R.mipmap.unaiwifi_icon);

			convertView.findViewById(R.id.text_text).setVisibility(View.GONE);
		}

		// 信号格，安全类型为0时使用无加密图标
		ImageView signal_img = (ImageView) convertView
				.findViewById(R.id.signal_img);
		// Returns a value from 0 to 4 that indexes the icon arrays directly.
		int signal = WifiManager.calculateSignalLevel(nScanResult.level, 5);
		// Security 0 picks the open-network icons, any other value the secured ones.
		if (WLanController.getSecurity(nScanResult) == 0) {
			signal_img.setImageResource(openSignalIcons[signal]);
		} else {
			signal_img.setImageResource(securedSignalIcons[signal]);
		}

		// 非当前已连接的网络显示白色背景
		if (position != 0
				|| mWLanController.getCurrentSSID() == null
				|| !mWLanController.getCurrentSSID().equals(
						nScanResult.SSID)) {
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.white));
		}
		return convertView;

	}

}
