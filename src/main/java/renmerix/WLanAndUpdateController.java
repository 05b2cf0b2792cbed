/*
 * Adds one update command on top of the WLAN controller. startUpdate checks the connection state,
 * records the check type, current version and force flag, starts a 15-second timeout timer, and
 * runs a WISPrAsyncTask with this controller as its observer. The task's OnRun calls the WISPr
 * controller's update on a background thread. The completion, error and timeout handlers then
 * clear m_bInUpdate and m_UpdateAsyncTask, stop the timer and post a Message to m_Observer with
 * the check type in arg1. Each callback handles COMMAND_TYPE_UPDATE itself and passes every other
 * command to the superclass.
 */
package renmerix;

import android.app.Application;
import android.os.Message;

/**
 * 增加了升级功能支持的Controller
 *
 */
public class WLanAndUpdateController extends WLanController{
	//Message Event Type
	public static final int EVENT_TYPE_UPDATE = 6;		//升级完成，检查m_CheckType判断是升级程序还是升级配置。
	public static final int EVENT_TYPE_UPDATE_ERROR = 7;			//升级出错。
	
	//identify whether Update Completed
	protected WISPrAsyncTask m_UpdateAsyncTask = null;
	protected boolean m_bInUpdate = false;

	// 1: 升级配置, 0: 升级程序
	protected int m_CheckType = 1;
	protected int m_CurrentVersion = 1000;
	/**
	 * This value, m_CheckType and m_CurrentVersion are passed to update together. All three are
	 * written before execute, so the background OnRun reads the values for this run.
	 */
	protected int m_bForceDownload = 1;
	
	public WLanAndUpdateController(Application context) {
		super(context);
		m_bInUpdate = false;
		m_UpdateAsyncTask = null;
	}	
	
	//恢复配置文件到出厂设置，aCurrentVersion是手机里面的版本号，bForceDownloadFlag是是否强制下载(恢复出厂)
	public boolean updateConfiguration(int aCurrentVersion, int bForceDownloadFlag) {
		return startUpdate(1, aCurrentVersion, bForceDownloadFlag);
	}
	
	//获取手机里面下载的配置文件的版本号
	public String GetPhonebookVersion() {
		return  m_WISPrController.getPackageVersion();
	}
	
	public boolean updateApplication(int aCurrentVersion, int bForceDownloadFlag) {
		return startUpdate(0, aCurrentVersion, bForceDownloadFlag);
	}
	
	//获取到服务器上面的配置文件名称
	public String getDownloadFile(){
		return m_WISPrController.getDownloadFile();
	}
	//获取到服务器上面的配置文件路径
	public String getDownloadUrl(){
		return m_WISPrController.getDownloadFile();
	}
	protected boolean startUpdate(int nCheckType, int aCurrentVersion, int bForceDownloadFlag){
		boolean bSuccess = false;

		String strCurrentSSID = getCurrentSSID();
		// An update starts only when all of these hold: WiFi is off or an SSID is known, no update
		// task exists, the network is not connecting, logging in or out, or disconnecting, and the
		// timeout timer is idle. Otherwise nothing changes and the method returns false.
		if(( !isWIFIEnable() || (strCurrentSSID != null && strCurrentSSID.length() > 0)) && !m_bInUpdate && 
			m_UpdateAsyncTask == null && m_NetworkState != WLanController.WLAN_Network_State.ENetwork_Connecting && 
			m_NetworkState != WLanController.WLAN_Network_State.ENetwork_DoLogin && 
			m_NetworkState != WLanController.WLAN_Network_State.ENetwork_DoLogoff && 
			m_NetworkState != WLanController.WLAN_Network_State.ENetwork_LogoffOK && 
			m_NetworkState != WLanController.WLAN_Network_State.ENetwork_DoDisconnect && 
			m_NetworkState != WLanController.WLAN_Network_State.ENetwork_Disconnected &&
			!m_bTimeoutTimerBegin){
			m_UpdateAsyncTask = new WISPrAsyncTask(this, COMMAND_TYPE_UPDATE);
			if (m_UpdateAsyncTask != null){
				m_CurrentVersion = aCurrentVersion;
				m_CheckType = nCheckType;
				m_bForceDownload = bForceDownloadFlag;
				//登录过程中，不能进入更新过程。
				m_bInUpdate = true; 
				StartTimeoutTimer(15000);	//start timeout timer
				m_UpdateAsyncTask.execute("","");
				bSuccess = true;
			}
		}
		return bSuccess;
	}
	
	@Override
	protected void OnExecuteTimeout(){
		// This flag is set only during an update, so a timer firing for other work goes to the
		// superclass handler. An update timeout posts EVENT_TYPE_UPDATE_ERROR with arg2 set to -5.
		if (m_bInUpdate){
			m_bInUpdate = false;
			StopTimeoutTimer();
			if (m_UpdateAsyncTask != null){
				m_UpdateAsyncTask.cancel(true);
			}
			m_UpdateAsyncTask = null;
			Message msg = new Message();
			msg.what = EVENT_TYPE_UPDATE_ERROR;
			msg.arg1 = m_CheckType;
			msg.arg2 = -5;	//session timeout
			m_Observer.sendMessage(msg);			
		}
		else{
			super.OnExecuteTimeout();
		}
	}
	
	@Override
	public void OnExecuteCompleted(Integer aCommand, Integer result) {
		if (aCommand.intValue() == COMMAND_TYPE_UPDATE){
			m_bInUpdate = false;
			m_UpdateAsyncTask = null;
			StopTimeoutTimer();
			Message msg = new Message();
			msg.arg1 = m_CheckType;
			msg.arg2 = result;
			// Results 0, 1 and 2 all post EVENT_TYPE_UPDATE with the raw result in arg2. Any other
			// value, for example -1, posts EVENT_TYPE_UPDATE_ERROR instead.
			if (result.intValue() == 0){
				msg.what = EVENT_TYPE_UPDATE;
			}
			else if (result.intValue() == 1){
				msg.what = EVENT_TYPE_UPDATE;
			}
			else if (result.intValue() == 2){
				msg.what = EVENT_TYPE_UPDATE;
			}
			else {				
				msg.what = EVENT_TYPE_UPDATE_ERROR;
			}
			m_Observer.sendMessage(msg);
		}
		else{
			super.OnExecuteCompleted(aCommand, result);
		}
	}

	@Override
	public void OnExecuteError(Integer aCommand, int aErrorCode) {
		if (aCommand.intValue() == COMMAND_TYPE_UPDATE){
			m_bInUpdate = false;
			m_UpdateAsyncTask = null;
			StopTimeoutTimer();
			Message msg = new Message();
			msg.what = EVENT_TYPE_UPDATE_ERROR;
			msg.arg1 = m_CheckType;
			msg.arg2 = aErrorCode;
			m_Observer.sendMessage(msg);			
		}
		else{
			super.OnExecuteError(aCommand, aErrorCode);
		}
	}

	@Override
	public Integer OnRun(Integer aCommand) {
		Integer result;
		if (aCommand.intValue() == COMMAND_TYPE_UPDATE){		//Update 
			result = m_WISPrController.update(m_CheckType, m_CurrentVersion, m_bForceDownload);
			// This runs on the background thread as soon as update returns, before
			// OnExecuteCompleted runs on the UI thread. A timeout that fires in that gap goes to
			// the superclass handler.
			m_bInUpdate = false;
		}
		else{
			result = super.OnRun(aCommand);
		}
		return result;
	}
	
	@Override
	public void OnCancel(Integer aCommand){
		// After a timeout cancels the task, the task's onCancelled leads here. The timeout has
		// already posted the error, so this only drops the task reference and the flag.
		if (aCommand.intValue() == COMMAND_TYPE_UPDATE){
			m_UpdateAsyncTask = null;
			m_bInUpdate = false;
		}
		else{
			super.OnCancel(aCommand);
		}
	}
	
	/*******************************************************************************
     * MUpdateObserver
     * 		upgrade completed observer wispr event
     * 
     * 		升级事件通知
     * 
     ******************************************************************************/
	public interface MUpdateObserver{
		public void OnUpdateCompleted(int aCheckType, int aUpdateResult);
		public void OnUpdateError(int aCheckType, int aErrorCode);
	}	
}
