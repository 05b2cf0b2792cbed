/*
 * Combines Android Wi-Fi control with captive-portal login through the AuthWiFi controller, and
 * tracks progress in the single m_NetworkState machine. A BroadcastReceiver registered in the
 * constructor passes Wi-Fi intents to handleEvent, which updates state and posts Messages to the
 * Handler given by setHandler. Public calls such as scanNetworks, Connect, Disconnect, Login and
 * Logoff set a pending state and mostly start a one-shot timeout. A later broadcast, a
 * WISPrAsyncTask callback or OnExecuteTimeout then settles that state, and EventNotify cancels the
 * timer as it reports. Login and logoff run through WISPrAsyncTask, which calls OnRun to reach
 * AuthWiFi; failures rebuild AuthWiFi with the saved profile id and update server URL.
 */
package renmerix;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.wifi.newbridgenet.wispr.Roamings;
import com.wifi.newbridgenet.wispr.impl.AuthWiFi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WLanController extends MWISPrAsyncTaskObserver
{
	/**
	 * States of the controller. EventNotify sends the ordinal as Message.arg2, so reordering the
	 * constants changes the numbers observers receive.
	 */
	public enum WLAN_Network_State 
	{  
		ENetwork_IDLE,
		ENetwork_Scanning,
		ENetwork_ScanOK,
		ENetwork_DoDisconnect,
		ENetwork_Disconnected,
		ENetwork_Connecting,
		ENetwork_Connected,
		ENetwork_DoLogin,
		ENetwork_LoginOK,
		ENetwork_DoLogoff,
		ENetwork_LogoffOK,
		ENetwork_Error,
		ENetwork_Opening,
	}; 
	
	/**
	 * Event codes become Message.what. handleEvent posts EVENT_TYPE_WIFI_SWITCH itself, with arg1
	 * 1 for enabled and 0 for disabled, and EVENT_TYPE_SCAN_COMPLETED with arg1 0; the other codes
	 * go through EventNotify.
	 */
	public static final int EVENT_TYPE_ERROR             = -1;
	public static final int EVENT_TYPE_CONNECT           = 0;
	public static final int EVENT_TYPE_WIFI_SWITCH       = 1;
	public static final int EVENT_TYPE_SCAN_COMPLETED    = 2;
	public static final int EVENT_TYPE_DISCONNECT        = 3;
	public static final int EVENT_TYPE_LOGIN             = 4;
	public static final int EVENT_TYPE_LOGOFF            = 5;
	
	/**
	 * Commands given to WISPrAsyncTask and handed back to OnRun and the completion callbacks to
	 * tell login from logoff; OnRun returns -1 for any other value, including COMMAND_TYPE_UPDATE.
	 */
	public static int COMMAND_TYPE_LOGIN           = 1;
	public static int COMMAND_TYPE_LOGOFF          = 2;
	public static int COMMAND_TYPE_UPDATE          = 3;
	 
	/**
	 * Values returned by getSecurity.
	 */
	public static final int SECURITY_TYPE_NONE  		  = 0;
	public static final int SECURITY_TYPE_WEP   		  = 1;
	public static final int SECURITY_TYPE_WPA   		  = 2;
	public static final int SECURITY_TYPE_WPA2  		  = 3;
	public static final int SECURITY_TYPE_EAP   		  = 4;
	
	/**
	 * Saved by Login and read by OnRun when the login task runs; reuse clears them.
	 */
	protected String m_LogindSSID                 = "";
	protected String m_LoginUserName              = "";
	protected String m_LoginPassword              = "";
	/**
	 * Kept here so reuseWISPrController can reapply them to each new AuthWiFi instance.
	 */
	protected String m_ProfileId                  = "";
	protected String m_UpdateServerUrl            = "";
	
	/**
	 * Set true only when a login completes with result 0 or 1; while it is true, Login refuses
	 * with code -11.
	 */
	protected Boolean m_bNetworkIsAvailable       = false;
	protected WLAN_Network_State m_NetworkState   = WLAN_Network_State.ENetwork_IDLE;
	protected WiFiController m_WiFiController     = null;
	
	protected Handler m_Observer          		  = null;
	protected List <ScanResult> m_NetworkList     = null;

	protected AuthWiFi m_WISPrController 		  = null;

	protected WISPrAsyncTask m_WISPrLoginAsyncTask  = null;
	protected WISPrAsyncTask m_WISPrLogoffAsyncTask = null;
	
	private IntentFilter mFilter                  = null;
	private BroadcastReceiver mReceiver           = null;
	protected Timer m_TimeoutTimer                = null;
	/**
	 * Guards StartTimeoutTimer, so at most one timeout is pending at a time.
	 */
	protected boolean m_bTimeoutTimerBegin        = false;
	protected Context mContext                    = null;
	
	/**
	 * The receiver is registered at once, so broadcasts can arrive before setHandler; messages
	 * posted while m_Observer is null are dropped.
	 */
	public WLanController(Application context)
	{
		m_LoginUserName = "";
		m_LoginPassword = "";
		m_bNetworkIsAvailable = false;
		m_NetworkState = WLAN_Network_State.ENetwork_IDLE;
		m_WiFiController = new WiFiController(context);
		m_NetworkList = null;
		m_NetworkList =  new ArrayList<ScanResult>();
		mContext = context;
		m_WISPrController = new AuthWiFi(context);
		m_WISPrController.initialize();

		m_WISPrLoginAsyncTask = null;
		m_WISPrLogoffAsyncTask = null;
		RegisterWifiEvent(context);
		m_TimeoutTimer = null;
	}

	/**
	 * A null Handler is ignored here, so the current one stays; setM_Observer assigns without that
	 * check.
	 */
	public void setHandler(Handler aObserver)
	{
		if (aObserver != null)
			m_Observer = aObserver;
	}
	
	/**
	 * Strips one pair of surrounding double quotes, which WifiInfo.getSSID adds to UTF-8 names.
	 * For example "\"Cafe\"" becomes "Cafe", while Cafe or "\"Cafe" comes back unchanged and null
	 * stays null.
	 */
	protected String replaceTag(String ssid)
	{
		String infoSSID = ssid;
		if (infoSSID != null && infoSSID.indexOf("\"") == 0
				&& infoSSID.lastIndexOf("\"") == infoSSID.length() - 1) {
			infoSSID = infoSSID
					.subSequence(1, infoSSID.length() - 1)
					.toString();
		}
		return infoSSID;
	}

	/**
	 * The timer is stopped first so a timeout cannot run against the fields cleared below.
	 * Afterwards m_WiFiController is null, so methods that use it cannot be called again.
	 */
	public void Release()
	{
		StopTimeoutTimer();
		m_WiFiController = null;
		m_NetworkList = null;
		
		if (m_WISPrController != null) {
			m_WISPrController.release();
			m_WISPrController = null;
		}
		
		if (mReceiver != null)
			mContext.unregisterReceiver(mReceiver);

		if (m_WISPrLoginAsyncTask != null)
		{
			m_WISPrLoginAsyncTask.cancel(true);
			m_WISPrLoginAsyncTask = null;
		}
		
		if (m_WISPrLogoffAsyncTask != null)
		{
			m_WISPrLogoffAsyncTask.cancel(true);
			m_WISPrLogoffAsyncTask = null;
		}
	}

	/**
	 * Each call builds a new receiver and filter. backToForeground calls this again after
	 * enterBackground has unregistered the previous receiver, so the two calls have to alternate.
	 */
	protected void RegisterWifiEvent(Context context)
	{
        mFilter = new IntentFilter();
        mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	WLanController.this.handleEvent(intent);
            }
        };
		context.registerReceiver(mReceiver, mFilter);
	}
	
	/**
	 * Only CONNECTED, DISCONNECTED and FAILED change anything, and CONNECTED only completes a
	 * pending Connect. The null that RSSI updates pass matches no branch, so it matters only when
	 * Wi-Fi is off.
	 */
	protected void updateConnectionState(NetworkInfo.DetailedState state) 
	{
	    if (!m_WiFiController.IsOpenned())
	    {
	    	m_bNetworkIsAvailable = false; 
	        m_NetworkState = WLAN_Network_State.ENetwork_IDLE;
	    } 
	    else 
	    {
	        if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) 
	        {
	        } 
	        else if (state == NetworkInfo.DetailedState.CONNECTED) 
	        {
	        	if (getIpAddress() != null && !getIpAddress().equals("") && !getIpAddress().startsWith("169.") && m_NetworkState == WLAN_Network_State.ENetwork_Connecting) {
	            		m_NetworkState = WLAN_Network_State.ENetwork_Connected;
	            		EventNotify(WLAN_Network_State.ENetwork_Connected, EVENT_TYPE_CONNECT, 0);
	            }
	        } 
	        else if (state == NetworkInfo.DetailedState.DISCONNECTED) 
	        {
	        	// Only a disconnect requested by Disconnect is reported; any other drop leaves the
	        	// state unchanged.
	        	if (m_NetworkState == WLAN_Network_State.ENetwork_DoDisconnect)
	        	{
	        		m_bNetworkIsAvailable = false;
	        		m_NetworkState = WLAN_Network_State.ENetwork_Disconnected;
	        		EventNotify(WLAN_Network_State.ENetwork_Disconnected, EVENT_TYPE_DISCONNECT, 0);
	
	        	}
	        }
	        else if (state == NetworkInfo.DetailedState.FAILED) 
	        {
	        	m_bNetworkIsAvailable = false;
	        	// An error is posted only for the three pending states, but every FAILED resets
	        	// the state to IDLE.
	        	if (m_NetworkState == WLAN_Network_State.ENetwork_Connecting
	        			|| m_NetworkState == WLAN_Network_State.ENetwork_DoDisconnect 
	        			|| m_NetworkState == WLAN_Network_State.ENetwork_Scanning)
	        	{
	        		EventNotify(m_NetworkState, EVENT_TYPE_ERROR, -1);
	        	}
	        	m_NetworkState = WLAN_Network_State.ENetwork_IDLE;
	        }
	        else if (state == NetworkInfo.DetailedState.SCANNING) 
	        {
	
	        }
	    }
	}
	
	/**
	 * Rebuilds m_NetworkList from the cached scan. The current network comes first, then SSIDs
	 * that AuthWiFi recognizes, then saved configurations, then the rest in scan order. Entries
	 * with a null or empty SSID and ad-hoc (IBSS) entries are skipped.
	 */
	protected void updateNetworkList()
	{
		m_NetworkList.clear();
		List<ScanResult> aList = this.m_WiFiController.GetWifiList();
		HashMap<String, ScanResult> aMap = new HashMap<String, ScanResult>();
		if (aList != null)
		{	
			String currentSSID = getCurrentSSID();
			ScanResult result = null;
			List<ScanResult> aSupportList = new ArrayList<ScanResult>();
			List<ScanResult> aConfigedList = new ArrayList<ScanResult>();
			List<ScanResult> aScanResultList = this.m_WiFiController.GetWifiList();
			
			for(int i = 0; i < aScanResultList.size(); i++)
			{
				ScanResult aItem = aScanResultList.get(i); 
				// Duplicates are detected by the raw SSID, so the first access point seen for a
				// name wins and later ones with other BSSIDs are dropped.
				if (aItem != null && aItem.SSID != null && aItem.SSID.length() > 0 && (!(aItem.capabilities.contains("IBSS"))) && !aMap.containsKey(aItem.SSID)) 
				{
            	    aMap.put(aItem.SSID, aItem);
            	    String strSSID = replaceTag(aItem.SSID);
            	    
            	    if (strSSID.equals(currentSSID)) 
            	    {
            	    	result = aItem;
            	    } 
            	    else if (m_WISPrController.isWISPrSSID(strSSID) == 1) 
            	    {
            	    	aSupportList.add(aItem);
            	    }		        
            	    else if (m_WiFiController.IsConfiguration(strSSID))
            	    {
            	    	aConfigedList.add(aItem);
            	    }
            	    else
            	    {
            	    	m_NetworkList.add(aItem);
            	    }
            	    
				}
			}
			
			// Each insert at index 0 goes in front of the previous one. Example: rest [D],
			// configured [C], supported [B], current A gives [A, B, C, D].
			m_NetworkList.addAll(0, aConfigedList);
			m_NetworkList.addAll(0, aSupportList);
			if (result != null)
				this.m_NetworkList.add(0, result);
		}
	}
	
	protected void handleEvent(Intent intent) 
	{
	    String action = intent.getAction();
	    if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) 
	    {
	    	int aState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
	    	// Turning Wi-Fi on or off resets to IDLE with no error event. A timer already started
	    	// is not stopped here, so it can still fire OnExecuteTimeout later.
	    	if (aState == WifiManager.WIFI_STATE_ENABLED)
	    	{
        		Message msg = new Message();
               	msg.arg1 = 1;
               	msg.what = EVENT_TYPE_WIFI_SWITCH;
               	m_WiFiController.IsOpenned();
    			if (m_Observer != null)
    				m_Observer.sendMessage(msg);
    			
    			m_bNetworkIsAvailable = false; 
    			m_NetworkState = WLAN_Network_State.ENetwork_IDLE;
	    	}
	    	else if (aState == WifiManager.WIFI_STATE_DISABLED)
	    	{
        		Message msg = new Message();
               	msg.arg1 = 0;
               	msg.what = EVENT_TYPE_WIFI_SWITCH;
    			if (m_Observer != null)
    				m_Observer.sendMessage(msg);

	    		m_bNetworkIsAvailable = false; 
	    		m_NetworkState = WLAN_Network_State.ENetwork_IDLE;
	    	}
	
	    } 
	    else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) 
	    {
	    	// Scan results that scanNetworks did not request (state not Scanning) are ignored, so
	    	// background scans post nothing.
	    	if (m_NetworkState == WLAN_Network_State.ENetwork_Scanning)
	    	{
	    		m_NetworkState = WLAN_Network_State.ENetwork_ScanOK;
	    		updateNetworkList();
	    		
	    		Message msg = new Message();
	           	msg.what = EVENT_TYPE_SCAN_COMPLETED;
	           	msg.arg1 = 0;
	           	
				if (m_Observer != null)
					m_Observer.sendMessage(msg);
	    	}

	    } 
	    else if (WifiManager.NETWORK_IDS_CHANGED_ACTION.equals(action)) 
	    {
	
	    } 
	    else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) 
	    {
	    	// WifiInfo.getDetailedStateOf maps the supplicant state to a DetailedState, so
	    	// supplicant and network broadcasts share one logic.
	    	updateConnectionState((WifiInfo.getDetailedStateOf((SupplicantState)intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE))));	
	    }
	    else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) 
	    {
	    	updateConnectionState(((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).getDetailedState());
	    } 
	    else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) 
	    {
	    	updateConnectionState(null);
	    }
	}

	/**
	 * java.util.Timer runs this task on its own thread, so OnExecuteTimeout changes state and
	 * posts messages off the thread that set the state.
	 */
	protected class ExecuteTimeoutTask extends TimerTask
	{
		private WLanController m_WLanController = null;
		
		public ExecuteTimeoutTask(WLanController aController)
		{
			m_WLanController = aController; 
		}
		
		@Override
		public void run() 
		{
			if (m_WLanController != null)
				m_WLanController.OnExecuteTimeout();
		}
	}
	
	/**
	 * If a timer is already pending the call is ignored and the first deadline stands; a Connect
	 * during a pending 15 s Disconnect keeps the 15 s deadline.
	 */
	protected void StartTimeoutTimer(int aMilliSecond)
	{
		if (!m_bTimeoutTimerBegin)
		{
			m_TimeoutTimer = new Timer();
			m_TimeoutTimer.schedule(new ExecuteTimeoutTask(this), aMilliSecond);
			m_bTimeoutTimerBegin = true;
		}
	}
	
	/**
	 * Every branch posts EVENT_TYPE_ERROR with code -5, carrying the state that timed out, then
	 * resets to IDLE. Connecting and DoLogoff also call DisconnectWifi(0); DoLogin and DoLogoff
	 * cancel their task and rebuild AuthWiFi.
	 */
	protected void OnExecuteTimeout()
	{
		// Clearing the timer flag first lets later calls schedule a new timeout.
		StopTimeoutTimer();
	
		m_bNetworkIsAvailable = false;
		if (m_NetworkState == WLAN_Network_State.ENetwork_Connecting)
		{
			m_NetworkState.ordinal();
			this.m_WiFiController.DisconnectWifi(0);
			
			EventNotify(m_NetworkState, EVENT_TYPE_ERROR, -5);
			m_NetworkState = WLAN_Network_State.ENetwork_IDLE;
		}
		else if (m_NetworkState == WLAN_Network_State.ENetwork_DoDisconnect)
		{
			m_NetworkState.ordinal();
			EventNotify(m_NetworkState, EVENT_TYPE_ERROR, -5);
			m_NetworkState = WLAN_Network_State.ENetwork_IDLE;
		}
		else if (m_NetworkState == WLAN_Network_State.ENetwork_DoLogin)
		{
			m_NetworkState.ordinal();
			if (m_WISPrLoginAsyncTask != null)
				m_WISPrLoginAsyncTask.cancel(true);
			m_WISPrLoginAsyncTask = null;
			reuseWISPrController();
			EventNotify(m_NetworkState, EVENT_TYPE_ERROR, -5);
			m_NetworkState = WLAN_Network_State.ENetwork_IDLE;
		}
		else if (m_NetworkState == WLAN_Network_State.ENetwork_DoLogoff)
		{
			m_NetworkState.ordinal();
			if (m_WISPrLogoffAsyncTask != null)
				m_WISPrLogoffAsyncTask.cancel(true);
			m_WISPrLogoffAsyncTask = null;
			reuseWISPrController();
			this.m_WiFiController.DisconnectWifi(0);
			EventNotify(m_NetworkState, EVENT_TYPE_ERROR, -5);
			m_NetworkState = WLAN_Network_State.ENetwork_IDLE;
		}
		else
		{
			EventNotify(m_NetworkState, EVENT_TYPE_ERROR, -5);
			m_NetworkState = WLAN_Network_State.ENetwork_IDLE;
		}
	}
	
	/**
	 * Releases AuthWiFi and makes a fresh initialized instance with the saved profile id and
	 * update server URL. The path from setStoragePath is not stored, so the new instance does not
	 * get it.
	 */
	protected void reuseWISPrController()
	{
		if (mContext != null)
		{
			if (m_WISPrController != null)
			{
				m_WISPrController.release();
				m_WISPrController = null;
			}
			
			m_WISPrController = new AuthWiFi(mContext);
			m_WISPrController.initialize();
			
			if (m_ProfileId != null && m_ProfileId.length() > 0)
				m_WISPrController.setProfileId(m_ProfileId);
			
			if (m_UpdateServerUrl != null && m_UpdateServerUrl.length() > 0)
				m_WISPrController.setUpdateServer(m_UpdateServerUrl);
		}
	}

	/**
	 * Timer.cancel discards the scheduled task; a task that is already running is allowed to
	 * finish.
	 */
	protected void StopTimeoutTimer()
	{
		if (m_bTimeoutTimerBegin && m_TimeoutTimer != null)
		{
			m_TimeoutTimer.cancel();
			m_bTimeoutTimerBegin = false;
			m_TimeoutTimer = null;
		}
	}
	
	/**
	 * Broadcasts sent while unregistered are missed, so state can be out of date when
	 * backToForeground registers again.
	 */
	public void enterBackground()
	{
		mContext.unregisterReceiver(mReceiver);
	}
	
	public void backToForeground()
	{
		RegisterWifiEvent(mContext);
	}
	
	/**
	 * First match wins in the order WEP, WPA2, WPA, EAP. WPA2 is tested before WPA because "WPA"
	 * is inside "WPA2"; "[WPA2-EAP-CCMP]" therefore yields WPA2, not EAP.
	 */
	public static int getSecurity(ScanResult result) 
	{
		if (result.capabilities.indexOf("WEP") >= 0) 
		{
			return SECURITY_TYPE_WEP;
		} 
		else if (result.capabilities.indexOf("WPA2") >= 0) 
		{
			return SECURITY_TYPE_WPA2;
		} 
		else if (result.capabilities.indexOf("WPA") >= 0) 
		{
			return SECURITY_TYPE_WPA;
		} 
		else if (result.capabilities.indexOf("EAP") >= 0) 
		{
			return SECURITY_TYPE_EAP;
		}
		return SECURITY_TYPE_NONE;
	}
	
	public WLAN_Network_State getNetworkState() 
	{
		return m_NetworkState;
	}
	
	public boolean isAirplanMode(Context context) 
	{
        // A missing setting defaults to 0, which means not in airplane mode.
        int systemAirplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        return(systemAirplaneMode == 1);
    }
	
	public boolean isNetworkAvailable()
	{
		return m_bNetworkIsAvailable;
	}

	public boolean isWIFIEnable() 
	{
		return m_WiFiController.IsOpenned();
	}
	
	public void openWiFi() 
	{
		this.m_WiFiController.OpenWifi();
	}
	
	public void closeWiFi() 
	{
		this.m_WiFiController.CloseWifi();
	}
	
	/**
	 * Also stored so reuseWISPrController can apply it again after a rebuild.
	 */
	public void setProfileId(String profileId)
	{
		this.m_ProfileId = profileId;
		m_WISPrController.setProfileId(profileId);
	}
	
	public void setStoragePath(String strPath) 
	{
		m_WISPrController.setStoragePath(strPath);
	}
	
	public void setUpdateServerUrl(String strUpdateServerUrl)
	{
		this.m_UpdateServerUrl = strUpdateServerUrl;
		m_WISPrController.setUpdateServer(strUpdateServerUrl);
	}

	/**
	 * The address int holds the first octet in its low byte. Example: 0x0101A8C0 gives
	 * 192.168.1.1. Returns "" when the address is 0, which updateConnectionState treats as not
	 * connected.
	 */
	public String getIpAddress() 
	{
		String strAddr = "";
		m_WiFiController.GetConnectedInfo();
		int aIPAddr = m_WiFiController.GetIPAddress();
		if (aIPAddr != 0)
		{
			int aAddr[] = intTobyte(aIPAddr);
			if (aAddr != null && aAddr.length == 4)
				strAddr = String.format("%d.%d.%d.%d", aAddr[0], aAddr[1], aAddr[2], aAddr[3]);
		}
		

		return strAddr;
	}

	/**
	 * Splits the int into four bytes, least significant first, and byteToInt turns each into
	 * 0..255.
	 */
	private static int[] intTobyte(int res) 
	{   
		int[] targets = {  
			    byteToInt((byte) (res & 0xff)),   
				byteToInt((byte) ((res >> 8) & 0xff)),   
				byteToInt((byte) ((res >> 16) & 0xff)),   
				byteToInt((byte) (res >>> 24))
			};  
	
		return targets;   
	} 
	
	
	private static int byteToInt(byte b) 
	{  
		// Java bytes are signed; map negative values to 0..255
		int a = b;
		// Example: byte 0xC0 arrives as -64 and becomes 192.
		if(b < 0)
		{
			int  c = a+256;
			a = c;
		}
		System.out.println(a);
		return a;  
	}  

 	/**
 	 * Returns null when Wi-Fi is off, there is no connection info, or the supplicant state is not
 	 * COMPLETED; otherwise the SSID without quotes.
 	 */
 	public String getCurrentSSID() 
 	{
 		String ssid = null;
		if (m_WiFiController.IsOpenned())
		{
			WifiInfo aInfo = this.m_WiFiController.GetConnectedInfo();
			if (aInfo != null && aInfo.getSupplicantState() == SupplicantState.COMPLETED)
			{
				ssid = aInfo.getSSID();
				if (ssid != null)
					ssid = replaceTag(ssid);
			}
		}
		return ssid;
	}
	
	public boolean isWISPrSSID(String strSSID)
	{
		String strTempSSID = null;
		strTempSSID = replaceTag(strSSID);
		// Only a return value of 1 from AuthWiFi counts as a recognized SSID.
		return this.m_WISPrController.isWISPrSSID(strTempSSID) == 1;
	}
	
	public boolean isConfiguration(String strSSID) 
	{
		return this.m_WiFiController.IsConfiguration(strSSID);
		
	}
	
	public String getSecrityKey(String strSSID) 
	{
		String strTemp = replaceTag(strSSID);
		return m_WISPrController.getSecureKey(strTemp);
	}

	/**
	 * Does not start a scan; it reorders the last scan results. The same list instance is returned
	 * each time and later calls clear and refill it, so callers that keep it see it change.
	 */
	public List<ScanResult> getNetworkList() 
	{
		if (isWIFIEnable())
		{
			updateNetworkList();
			return m_NetworkList;
		}
		else
		{	
			m_NetworkList.clear();
			return m_NetworkList;	
		}		
	}
	
	
	/**
	 * Setting Scanning is what makes handleEvent report the next scan result. True means Wi-Fi was
	 * on and a scan was requested.
	 */
	public boolean scanNetworks() 
	{
		boolean bResult = false;
		if (m_WiFiController.IsOpenned()) 
		{
			m_NetworkState = WLAN_Network_State.ENetwork_Scanning;
			m_WiFiController.StartScan();
			bResult = true;
		}
		return bResult;
	}

	/**
	 * Refuses an empty SSID and any login or logoff state. Returns false when Wi-Fi is off.
	 * Otherwise it either reports the connection as done or starts connecting and waits for a
	 * CONNECTED broadcast.
	 */
	public boolean Connect(String strSSID, String strKey)
	{
		boolean bResult = false;
		if( strSSID == null || strSSID.length() <= 0 )
			return bResult;
		
		if( m_NetworkState == WLAN_Network_State.ENetwork_DoLogin ||
			m_NetworkState == WLAN_Network_State.ENetwork_LoginOK ||
			m_NetworkState == WLAN_Network_State.ENetwork_DoLogoff )
			return bResult;
		
		String s = this.replaceTag(strSSID);
		if (m_WiFiController.IsOpenned())
		{
			String aCurrentSSID = getCurrentSSID();
			// getCurrentSSID has already stripped quotes, so this leaves a bare name unchanged.
			if( aCurrentSSID != null )
				aCurrentSSID = replaceTag(aCurrentSSID);
			
			if (aCurrentSSID != null && aCurrentSSID.compareTo(s) == 0)
			{
				m_NetworkState = WLAN_Network_State.ENetwork_Connected;
				// Already on that SSID, so no timer is started. The event carries the Connecting
				// ordinal (arg2 5), not the Connected state just set.
				EventNotify(WLAN_Network_State.ENetwork_Connecting, EVENT_TYPE_CONNECT, 0);
				bResult = true;
			}
			else
			{
				m_NetworkState = WLAN_Network_State.ENetwork_Connecting;
				StartTimeoutTimer(45*1000);
				// The result of ConnectWifi is returned, but the 45 s timeout is already running
				// either way.
				bResult = this.m_WiFiController.ConnectWifi(s, strKey);
			}
		}

		return bResult;
		
	}
	
	public boolean Connect(String strSSID, String strUserName, String strPasssword)
	{
		return false;
	}
	
	/**
	 * Does nothing when Wi-Fi is off. Without connection info it reports EVENT_TYPE_DISCONNECT
	 * with result -1 at once and starts no timer.
	 */
	public void Disconnect()
	{
		if (m_WiFiController.IsOpenned())
		{
			WifiInfo aInfo = this.m_WiFiController.GetConnectedInfo();
			if (aInfo != null)
			{
				StartTimeoutTimer(15*1000);
				m_NetworkState = WLAN_Network_State.ENetwork_DoDisconnect;
				this.m_WiFiController.DisconnectWifi(aInfo.getNetworkId());
			}
			else
			{
				m_NetworkState = WLAN_Network_State.ENetwork_Disconnected;
				EventNotify(WLAN_Network_State.ENetwork_DoDisconnect, EVENT_TYPE_DISCONNECT, -1);
			}
		}
	}
	
	/**
	 * Checks run in this order: already logged in (-11), login task running (-1), empty argument
	 * (-1), not on the requested SSID (-2). Each rejection posts EVENT_TYPE_LOGIN with the DoLogin
	 * ordinal and leaves m_NetworkState unchanged.
	 */
	public void Login(String strSSID, String strUserName, String strPassword)
	{
		if (m_bNetworkIsAvailable )
		{
			EventNotify(WLAN_Network_State.ENetwork_DoLogin, EVENT_TYPE_LOGIN, -11);
			return;
		}
		
		if (m_WISPrLoginAsyncTask != null && m_WISPrLoginAsyncTask.isRunning())
		{
			EventNotify(WLAN_Network_State.ENetwork_DoLogin, EVENT_TYPE_LOGIN, -1);
			return;
		}
		
		if (strSSID == null || strSSID.length() <= 0 || strUserName == null || strUserName.length() <= 0 || strPassword == null || strPassword.length() <= 0)
		{
			EventNotify(WLAN_Network_State.ENetwork_DoLogin, EVENT_TYPE_LOGIN, -1);
			return;
		}
		
		// Saved before the SSID check so OnRun can read them; a -2 rejection leaves them stored.
		m_LogindSSID = replaceTag(strSSID);
		m_LoginUserName = strUserName;
		m_LoginPassword = strPassword;
		
		String strCurrentSSID = getCurrentSSID();
		// The raw argument is compared exactly and case-sensitively with the current SSID after
		// quotes were stripped.
		if (strCurrentSSID == null || strCurrentSSID.length() <= 0 || strSSID.compareTo(strCurrentSSID) != 0)
		{
			EventNotify(WLAN_Network_State.ENetwork_DoLogin, EVENT_TYPE_LOGIN, -2);
			return;
		}
		
		m_NetworkState = WLAN_Network_State.ENetwork_DoLogin;
		m_WISPrLoginAsyncTask = new WISPrAsyncTask(this, COMMAND_TYPE_LOGIN);
		// The task was just created, so this normally takes the branch that starts the 75 s
		// timeout and runs it.
		if (!m_WISPrLoginAsyncTask.isRunning())
		{
			StartTimeoutTimer(75*1000);
			m_NetworkState = WLAN_Network_State.ENetwork_DoLogin;
			// The strings carry no data; OnRun takes the login data from the fields saved above.
			m_WISPrLoginAsyncTask.execute("", "");
		}
		else
			EventNotify(WLAN_Network_State.ENetwork_DoLogin, EVENT_TYPE_LOGIN, -4);
	}
	
	/**
	 * A second call while a logoff task runs is ignored silently. No login state is checked before
	 * the 30 s logoff starts.
	 */
	public void Logoff()
	{
		if (m_WISPrLogoffAsyncTask != null && m_WISPrLogoffAsyncTask.isRunning())
		{
			return;
		}
		m_WISPrLogoffAsyncTask = new WISPrAsyncTask(this, COMMAND_TYPE_LOGOFF);
		if (!m_WISPrLogoffAsyncTask.isRunning())
		{
			StartTimeoutTimer(30*1000);
			m_NetworkState = WLAN_Network_State.ENetwork_DoLogoff;
			m_WISPrLogoffAsyncTask.execute("", "");
		}
	}
	
	/**
	 * Puts the controller back in its starting state and always returns true. Running login or
	 * logoff tasks are not cancelled here.
	 */
	public boolean reuse()
	{
		m_LogindSSID = "";
		m_LoginUserName = "";
		m_LoginPassword = "";
		
		m_NetworkState = WLAN_Network_State.ENetwork_IDLE;
		m_bNetworkIsAvailable = false;
		if (m_bTimeoutTimerBegin)
			StopTimeoutTimer();
		
		m_NetworkList.clear();
		
		reuseWISPrController();
		return true;
	}
	
	/**
	 * Sends what = event type, arg1 = result code, arg2 = state ordinal. Connect, disconnect, login,
	 * logoff and error events also stop the timeout timer. Any other event type sends nothing and
	 * returns -1.
	 */
	protected int EventNotify(WLAN_Network_State aState, int nEventType, int nResult)
	{
		Message msg = new Message();
     	msg.what = nEventType;
     	msg.arg1 = nResult;
     	msg.arg2 = aState.ordinal();
     	
		// Each reporting branch stops the timer before posting, so a late timeout cannot post a
		// second error for an operation already reported.
		if (nEventType == EVENT_TYPE_CONNECT)
		{
			StopTimeoutTimer();
			if (m_Observer != null)
     			m_Observer.sendMessage(msg);
		}
		else if (nEventType == EVENT_TYPE_DISCONNECT)
		{
			StopTimeoutTimer();
			if (m_Observer != null)
     			m_Observer.sendMessage(msg);
		}
		else if (nEventType == EVENT_TYPE_LOGIN)
		{
			StopTimeoutTimer();
			if (m_Observer != null)
     			m_Observer.sendMessage(msg);
		}
		else if (nEventType == EVENT_TYPE_LOGOFF)
		{
			StopTimeoutTimer();
			if (m_Observer != null)
     			m_Observer.sendMessage(msg);
		}
		else if (nEventType == EVENT_TYPE_ERROR)
		{
			StopTimeoutTimer();
			if (m_Observer != null)
     			m_Observer.sendMessage(msg);
		}
		else 
		{
			return -1;
		}
			
		return 0;
	}

	/**
	 * Login result 0 or 1 means success: state LoginOK and network available. Any other login
	 * result posts EVENT_TYPE_ERROR and returns to Connected, because the Wi-Fi link is still up.
	 * Logoff posts EVENT_TYPE_LOGOFF whatever the result. Result -2 keeps the current AuthWiFi;
	 * every other failure code rebuilds it.
	 */
	@Override
	public void OnExecuteCompleted(Integer aCommand, Integer result) 
	{
		if (aCommand.intValue() == COMMAND_TYPE_LOGIN)
		{
			m_WISPrLoginAsyncTask = null;
			StopTimeoutTimer();
			if (result.intValue() == 0 || result.intValue() ==1)
			{
				m_NetworkState = WLAN_Network_State.ENetwork_LoginOK;
				m_bNetworkIsAvailable = true;
				EventNotify(m_NetworkState, EVENT_TYPE_LOGIN, result);
			}
			else
			{
				m_bNetworkIsAvailable = false;
				if (result.intValue() != -2)
					reuseWISPrController();
				// Posted before the state changes, so arg2 carries the DoLogin ordinal 7 and not
				// Connected.
				EventNotify(m_NetworkState, EVENT_TYPE_ERROR, result);

				m_NetworkState = WLAN_Network_State.ENetwork_Connected;
			}
		}
		else if (aCommand.intValue() == COMMAND_TYPE_LOGOFF)
		{
			m_WISPrLogoffAsyncTask = null;
			m_bNetworkIsAvailable = false;
			
			StopTimeoutTimer();
			
			EventNotify(m_NetworkState, EVENT_TYPE_LOGOFF, result);
			if (result.intValue() != -2)
				reuseWISPrController();
			m_NetworkState = WLAN_Network_State.ENetwork_Connected;
		}
	}

	/**
	 * Posts EVENT_TYPE_ERROR with the pending state for any command, then moves to Connected. As
	 * in OnExecuteCompleted, only code -2 keeps the current AuthWiFi.
	 */
	@Override
	public void OnExecuteError(Integer aCommand, int aErrorCode)
	{
		m_bNetworkIsAvailable = false;
		
		if (aCommand.intValue() == COMMAND_TYPE_LOGIN)
		{
			m_WISPrLoginAsyncTask = null;
			m_bNetworkIsAvailable = false;
			StopTimeoutTimer();
			if (aErrorCode != -2)
				reuseWISPrController();
		}
		else if (aCommand.intValue() == COMMAND_TYPE_LOGOFF)
		{
			m_bNetworkIsAvailable = false;
			m_WISPrLogoffAsyncTask = null;
			StopTimeoutTimer();
		
			if (aErrorCode != -2)
				reuseWISPrController();
		}
		
		
		EventNotify(m_NetworkState, EVENT_TYPE_ERROR, aErrorCode);
		m_NetworkState = WLAN_Network_State.ENetwork_Connected;
	}

	/**
	 * Returns the AuthWiFi status unchanged; OnExecuteCompleted decides what it means. The login
	 * uses whichever AuthWiFi instance is in the field when the task runs.
	 */
	@Override
	public Integer OnRun(Integer aCommand) 
	{
		if (aCommand.intValue() == COMMAND_TYPE_LOGIN)
		{
			int aStatus = m_WISPrController.login(m_LogindSSID, m_LoginUserName, m_LoginPassword);
			return aStatus;
		}
		else if (aCommand.intValue() == COMMAND_TYPE_LOGOFF)
		{
			int aStatus = m_WISPrController.logoff();
			return aStatus;
		}

		return -1;
	}

	/**
	 * Resets to IDLE and rebuilds AuthWiFi without posting an event. On a timeout,
	 * OnExecuteTimeout posts its own -5 error.
	 */
	@Override
	public void OnCancel(Integer aCommand) 
	{
		m_bNetworkIsAvailable = false;
		if (aCommand.intValue() == COMMAND_TYPE_LOGIN)
		{
			m_WISPrLoginAsyncTask = null;
			m_bNetworkIsAvailable = false;
			m_NetworkState = WLAN_Network_State.ENetwork_IDLE;
			reuseWISPrController();
		}
		else if (aCommand.intValue() == COMMAND_TYPE_LOGOFF)
		{
			m_bNetworkIsAvailable = false;
			m_NetworkState = WLAN_Network_State.ENetwork_IDLE;
			m_WISPrLogoffAsyncTask = null;
			reuseWISPrController();
		}
	}

	/**
	 * A reference taken before reuseWISPrController still points to the released instance.
	 */
	public Roamings getm_WISPrController() 
	{
		return m_WISPrController;
	}


	public void setM_Observer(Handler m_Observer) 
	{
		this.m_Observer = m_Observer;
	}
	
	public interface MWLanObserver
	{
		public void OnScanCompleted();
		public void OnWiFiSwitch(int state);
		public void OnConnect();
		public void OnDisconnect();
		public void OnLogin();
		public void OnLogin(int result);
		public void OnLogoff();
		public void OnError(WLAN_Network_State aState, int errorCode);
	}
}
