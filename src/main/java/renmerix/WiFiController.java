/*
 * Wraps WifiManager with three cached values. The connection info is read at construction and
 * refreshed only by GetConnectedInfo. StartScan fills the scan results and the configured
 * networks, SaveWifiConfiguration also refreshes the configured list, and CloseWifi clears all
 * three. SSID lookups search the cached configured list, so StartScan must run before
 * IsConfiguration, getWifiConfiguration, AddWifiConfiguration or ConnectWifi can find anything.
 * ConnectWifi ties these together: it finds or adds a configuration, saves it, then enables that
 * network and reconnects.
 */
package renmerix;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * WiFi AP 配置与连接的辅助类
 *
 * @see android.net.wifi.WifiManager
 * @see android.net.wifi.ScanResult
 */
public class WiFiController {
	private WifiInfo mWifiInfo;
	private List<ScanResult> mWifiList;
	private List<WifiConfiguration> mWifiConfiguration;
	private WifiManager mWifiManager;
	//定义一个WifiLock
	WifiManager.WifiLock mWifiLock;

	public WiFiController(Context context) {
		//取得WifiManager对象
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		//取得WifiInfo对象
		mWifiInfo = mWifiManager.getConnectionInfo();
	}

	//WIFI是否打开
	public boolean IsOpenned() {
		return mWifiManager.isWifiEnabled();
	}

	//打开WIFI
	public void OpenWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	//关闭WIFI
	public void CloseWifi() {
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}
		mWifiInfo = null;
		mWifiList = null;
		mWifiConfiguration = null;
	}

	//锁定WifiLock
	public void AcquireWifiLock() {
		// CreatWifiLock must run first, because mWifiLock starts as null.
		mWifiLock.acquire();
	}

	//解锁WifiLock
	public void ReleaseWifiLock() {
		//判断时候锁定
		if (mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}

	//创建一个WifiLock
	public void CreatWifiLock() {
		mWifiLock = mWifiManager.createWifiLock("Test");
	}

	//得到配置好的网络
	public List<WifiConfiguration> GetConfiguration() {
		return mWifiConfiguration;
	}

	//根据存储的wifi列表按索引进行连接网络
	public void ConnectConfiguration(int index) {
		//索引超出配置好的网络索引返回
		if(index >= mWifiConfiguration.size()) {
			return ;
		}
		//连接配置好的指定ID的网络
		mWifiManager.enableNetwork(mWifiConfiguration.get(index).networkId, 
				true);
	}

	/**
	 * startScan only requests a scan. getScanResults, called right after, returns the latest
	 * results the system holds, which may come from an earlier scan.
	 */
	public void StartScan() {
		//开始扫描网络
		mWifiManager.startScan();
		//取得扫描结果
		mWifiList = mWifiManager.getScanResults();
		//取得配置好的网络
		mWifiConfiguration = mWifiManager.getConfiguredNetworks(); 
	}

	//得到网络列表
	public List<ScanResult> GetWifiList() {
		return mWifiList;
	}

	//查看扫描结果
	public StringBuilder LookUpScan() {
		StringBuilder stringBuilder = new StringBuilder();
		// Entries are numbered from 1, so the first begins Index_1: followed by the ScanResult's
		// own text. StartScan must run first, because mWifiList starts as null.
		for (int i = 0; i < mWifiList.size(); i++) {
			stringBuilder
					.append("Index_" 
						+ new Integer(i + 1).toString() + ":");
			//将ScanResult信息转换成一个字符串包
			//其中把包括：BSSID、SSID、capabilities、frequency、level
			stringBuilder.append((mWifiList.get(i)).toString());
			stringBuilder.append("\n");
		}
		return stringBuilder;
	} 

	//得到MAC地址
	public String GetMacAddress() {
		// These getters read the cached mWifiInfo, so they report the state from construction or
		// from the last GetConnectedInfo. After CloseWifi they return the fallbacks "NULL", null
		// or 0.
		return (mWifiInfo == null) ? "NULL" : mWifiInfo.getMacAddress();
	}

	//得到接入点的BSSID
	public String GetBSSID() {
		return (mWifiInfo == null) ? "NULL" : mWifiInfo.getBSSID();
	}
	
	//得到接入点的SSID
	public String GetSSID(){
		return (mWifiInfo == null) ? null : mWifiInfo.getSSID();
	}
		
	//得到IP地址
	public int GetIPAddress() {
		return (mWifiInfo == null) ? 0 : mWifiInfo.getIpAddress();
	}

	//得到连接的ID
	public int GetNetworkId() {
		return (mWifiInfo == null) ? 0 : mWifiInfo.getNetworkId();
	}

	//得到WifiInfo的所有信息包
	public String GetWifiInfo() {
		return (mWifiInfo == null) ? "NULL" : mWifiInfo.toString();
	}
	//添加一个网络并连接 
	public void AddNetwork(WifiConfiguration wcg) {
		int wcgID = mWifiManager.addNetwork(wcg);
		// enableNetwork with true also disables the other configured networks. If addNetwork fails
		// it returns -1, and that id is passed to enableNetwork unchanged.
		mWifiManager.enableNetwork(wcgID, true);
	}
	
	//断开制定ID的网络
	public void DisconnectWifi(int netId) {
		mWifiManager.disableNetwork(netId);
		mWifiManager.disconnect();
	}
	
	//返回的是当前获取到WifiInfo同以前的mWifiInfo不大一样
	public WifiInfo GetConnectedInfo() {
		mWifiInfo = mWifiManager.getConnectionInfo();
		return mWifiInfo;
	}
	
	//是否在配置中
	public boolean IsConfiguration(String strSSID) {
		boolean bFound = false;
		String strCompSSID;

		//获取配置好的网络
		if (mWifiConfiguration == null)
			return bFound;

		//设置SSID字符串
		strCompSSID = "\"" + strSSID + "\"";
		// Configured SSIDs are stored in double quotes, so the name Guest is matched as "Guest"
		// with the quotes. A list that was never filled means the network is not configured.
		for (int i = 0; i < mWifiConfiguration.size(); i++) {
			WifiConfiguration aConfig = (WifiConfiguration) mWifiConfiguration
					.get(i);
			//比较SSID
			if (aConfig != null && aConfig.SSID != null
					&& aConfig.SSID.compareTo(strCompSSID) == 0) {
				bFound = true;
			}
		}
		return bFound;
	}

	//移除网络配置
	public void deleteWifiConfig(String strSSID) {
		String strCompSSID;
		if (mWifiConfiguration == null)
			return;

		strCompSSID = "\"" + strSSID + "\"";
		for (int i = 0; i < mWifiConfiguration.size(); i++) {
			WifiConfiguration aConfig = (WifiConfiguration) mWifiConfiguration
					.get(i);
			if (aConfig != null && aConfig.SSID != null
					&& aConfig.SSID.compareTo(strCompSSID) == 0) {
				// Removes only the first match, and only from the cached list; the system's saved
				// networks are not changed by this call.
				mWifiConfiguration.remove(i);
				break;
			}
		}
	}

	//通过SSID获取网络配置并返回
	public WifiConfiguration getWifiConfiguration(String strSSID) {
		WifiConfiguration foundConfig = null;
		String strCompSSID;

		if (mWifiConfiguration == null)
			return foundConfig;

		strCompSSID = "\"" + strSSID + "\"";
		for (int i = 0; i < mWifiConfiguration.size(); i++) {
			WifiConfiguration aConfig = (WifiConfiguration) mWifiConfiguration
					.get(i);
			//比较SSID
			if (aConfig != null && aConfig.SSID != null
					&& aConfig.SSID.compareTo(strCompSSID) == 0) {
				foundConfig = aConfig;
				break;
			}
		}
		return foundConfig;
	}

	//保存设置
	public boolean SaveWifiConfiguration() {
		boolean bResult = false;
		if (mWifiManager != null) {
			bResult = mWifiManager.saveConfiguration();
			mWifiConfiguration = mWifiManager.getConfiguredNetworks();
		}
		return bResult;
	}
	//添加对WIFI的配置
	public int AddWifiConfiguration(String strSSID, String strKey) {
		int netId = -1;
		// Returns -1 without adding anything if the SSID is already configured, no scan has run,
		// or no scan result has exactly this SSID. Scan SSIDs are compared without quotes.
		if (!IsConfiguration(strSSID) && mWifiList != null) {
			// First set up IEEE 802.11 to keep the contruction easy
			ScanResult aItem = null;

			for (int j = 0; j < mWifiList.size(); j++) {
				ScanResult aTempItem = (ScanResult) mWifiList.get(j);
				//比较扫描到网络中SSID包
				if (aTempItem.SSID.compareTo(strSSID) == 0) {
					aItem = aTempItem;
					break;
				}
			}
			if (aItem != null) {
				WifiConfiguration config = new WifiConfiguration();
				//need to add "" mark
				config.SSID = "\"" + strSSID + "\"";
				// The security type comes from substrings of capabilities, tested in the order
				// WEP, WPA, EAP. A string containing both WPA and EAP therefore takes the WPA
				// branch.
				if (aItem.capabilities.indexOf("WEP") >= 0) {
					//WEP
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					//Auth
					config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
					config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
					//密钥
					if (strKey.length() != 0) {
						int length = strKey.length();
						String password = strKey;
						// A WEP key of 10, 26 or 58 hex digits, such as 1234567890, is stored as
						// raw hex. Any other key, such as secret, is quoted as an ASCII key. An
						// empty key leaves wepKeys unset.
						if ((length == 10 || length == 26 || length == 58)
								&& password.matches("[0-9A-Fa-f]*")) {
							config.wepKeys[0] = password;
						} else {
							config.wepKeys[0] = '"' + password + '"';
						}
					}
				} else if (aItem.capabilities.indexOf("WPA") >= 0) {
					//WPA_PERSONAL
					config.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					String password = strKey;
					//加密的密钥
					// Hex passwords of 64 hex digits are not to be quoted.
					if (password.matches("[0-9A-Fa-f]{64}")) {
						config.preSharedKey = password;
					} else {
						config.preSharedKey = '"' + password + '"';
					}
				} else if (aItem.capabilities.indexOf("EAP") >= 0) {
					//WPA_ENTERPRISE
				} else {
					//其它网络
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				}

				//disconnect current configuration
				mWifiManager.disconnect();

				// The current connection is dropped before the add. The new network is only added
				// here, not enabled or saved; ConnectWifi does those steps.
				netId = mWifiManager.addNetwork(config);
			}
		}
		return netId;
	}

	//连接wifi
	public boolean ConnectWifi(String strSSID, String strKey) {
		boolean bResult = false;
		//通过SSID获取网络配置
		WifiConfiguration foundConfig = getWifiConfiguration(strSSID);
		if (foundConfig == null) {
			//未发现网络配置，添加到配置里面
			int netId = AddWifiConfiguration(strSSID, strKey);
			if (netId == -1)
				return bResult;
			// Saving refreshes the cached configured list, so the second lookup can see the new
			// entry and its id.
			SaveWifiConfiguration();
			foundConfig = getWifiConfiguration(strSSID);
		} else if (foundConfig.networkId < 0) {
			//查看是否存在过连接过的
			mWifiManager.updateNetwork(foundConfig);
			SaveWifiConfiguration();
		}
		// Reconnect to the configured network, re-checking the configuration
		// in case it changed.
		if (foundConfig != null && (foundConfig.networkId >= 0)) {
			//使能已经设置好的网络
			bResult = mWifiManager.enableNetwork(foundConfig.networkId, true);
			//断开当前连接并且重新连接上一个或者设置好的网络
			mWifiManager.reconnect();
		}
		// True only when a configuration with a non-negative id was found and enableNetwork
		// accepted it. The result of reconnect is not included.
		return bResult;
	}
}
