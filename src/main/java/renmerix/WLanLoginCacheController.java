/*
 * Extends the update controller with two features: sharing a login result through a file, and a
 * network probe run as its own async command. The probe follows the same pattern as the update.
 * StartProbeNetwork stores the URL and expected content, starts a 15-second timer and runs a
 * WISPrAsyncTask whose OnRun calls the WISPr controller's probe. The completion, error, timeout
 * and cancel callbacks handle the probe and pass other work to the superclass. The event numbers
 * continue after the update ones, so EVENT_TYPE_PROBE_NETWORK is 8 and EVENT_TYPE_PROBE_ERROR is
 * 9.
 */
package renmerix;

import android.app.Application;
import android.os.Message;

import java.io.File;

/**
 * 实现Login结果Cache，用于处理跨平台登录结果的共享问题。 在原有功能的基础上增加了对登录结果的保存和管理支持。
 * 
 */
public class WLanLoginCacheController extends WLanAndUpdateController {

	// Message Event Type, Start from the latest value of
	// WLanAndUpdateController.
	public static final int EVENT_TYPE_PROBE_NETWORK = EVENT_TYPE_UPDATE_ERROR + 1;
	public static final int EVENT_TYPE_PROBE_ERROR = EVENT_TYPE_PROBE_NETWORK + 1;

	// Command Type probe network
	private static final Integer COMMAND_TYPE_PROBE_NETWORK = WLanLoginCacheController.COMMAND_TYPE_UPDATE + 1;

	// identify whether network probing is in progress
	private boolean isProbingNetwork = false;
	// probe asynctask
	protected WISPrAsyncTask m_ProbeNetworkAsyncTask = null;

	private String probeUrl = null;
	private String probExpectResult = null;

	public WLanLoginCacheController(Application context) {
		super(context);
		mContext = context;
		isProbingNetwork = false;
		m_ProbeNetworkAsyncTask = null;
	}

	/**
	 * 将登录结果写入到文件里面（用于跨平台共享）
	 * 
	 * @param strFileName
	 *            登录结果保存的路径文件名
	 * @return 返回0成功，否则失败。
	 */
	public int writeLoginResult(String strFileName) {
		return m_WISPrController.WriteLoginResult(strFileName);
	}

	/**
	 * 从文件里面读取登录结果（用于跨平台共享）
	 * 
	 * @param strFileName
	 *            登录结果保存的路径文件名
	 * @param strCurrentSSID
	 *            当前SSID，用于判断是否和之前的Hotspot一致。
	 * @param nMaxValidTime
	 *            文件的最大有效期，超过最大有效期，则文件返回为超时。
	 * @return 文件不存在时返回0；文件存在时返回读取结果（0或1表示有效），否则给出错误指示。
	 */
	public int readLoginResult(String strFileName, String strCurrentSSID,
			int nMaxValidTime) {
		int nResult;
		File fileResult = new File(strFileName);
		if (fileResult.exists()) {
			nResult = m_WISPrController.ReadLoginResult(strFileName,
					strCurrentSSID, nMaxValidTime);
			// A missing file counts as 0 and marks the network available. An existing file marks
			// it available only when the read returns 0 or 1; any other code leaves
			// m_bNetworkIsAvailable unchanged.
			if (nResult == 0
					|| nResult == 1) {
				m_bNetworkIsAvailable = true;
			}
		} else {
			m_bNetworkIsAvailable = true;
			nResult = 0;
		}
		return nResult;
	}

	/**
	 * 删除保存的结果文件。
	 * 
	 * @param strFilePath
	 *            文件的路径
	 */
	public void deleteLoginResult(String strFilePath) {
		File fileResult = new File(strFilePath);
		if (fileResult.exists()) {
			fileResult.delete();
		}
	}

	public boolean StartProbeNetwork(String strUrl, String strContext) {
		boolean bSuccess = false;

		// Only a probe already running blocks a new one; update and login state are not checked
		// here.
		if (!isProbingNetwork && m_ProbeNetworkAsyncTask == null) {
			m_ProbeNetworkAsyncTask = new WISPrAsyncTask(this,
					COMMAND_TYPE_PROBE_NETWORK);
			if (m_ProbeNetworkAsyncTask != null) {
				isProbingNetwork = true;
				bSuccess = true;
				StartTimeoutTimer(15000); // start timeout timer
				// The URL and expected content are stored before execute because OnRun reads them
				// on the background thread.
				probeUrl = strUrl;
				probExpectResult = strContext;
				m_ProbeNetworkAsyncTask.execute("", "");
			}
		}
		return bSuccess;
	}

	@Override
	protected void OnExecuteTimeout() {
		if (isProbingNetwork) {
			isProbingNetwork = false;

			// m_ProbeNetworkAsyncTask stays set here. The task's onCancelled then reaches OnCancel
			// below, which clears it and calls reuseWISPrController.
			m_ProbeNetworkAsyncTask.cancel(true);
			StopTimeoutTimer();

			Message msg = new Message();
			msg.what = EVENT_TYPE_PROBE_ERROR;
			msg.arg1 = -5; // session timeout
			m_Observer.sendMessage(msg);
		} else
			super.OnExecuteTimeout();
	}

	@Override
	public void OnExecuteCompleted(Integer aCommand, Integer result) {
		if (aCommand == COMMAND_TYPE_PROBE_NETWORK) {
			isProbingNetwork = false;
			m_ProbeNetworkAsyncTask = null;
			StopTimeoutTimer();

			Message msg = new Message();
			msg.what = EVENT_TYPE_PROBE_NETWORK;
			// A successful probe puts the OnRun result in arg1. Both probe error messages instead
			// put -5 in arg1, and the error path also puts the error code in arg2.
			msg.arg1 = result;

			m_Observer.sendMessage(msg);
		} else
			super.OnExecuteCompleted(aCommand, result);
	}

	@Override
	public void OnExecuteError(Integer aCommand, int aErrorCode) {
		if (aCommand == COMMAND_TYPE_PROBE_NETWORK) {
			isProbingNetwork = false;
			m_ProbeNetworkAsyncTask = null;
			StopTimeoutTimer();

			Message msg = new Message();
			msg.what = EVENT_TYPE_PROBE_ERROR;
			msg.arg1 = -5;
			msg.arg2 = aErrorCode;
			m_Observer.sendMessage(msg);
		} else
			super.OnExecuteError(aCommand, aErrorCode);
	}

	@Override
	public Integer OnRun(Integer aCommand) {
		Integer result;
		if (aCommand == COMMAND_TYPE_PROBE_NETWORK) { // Probe
			result = m_WISPrController.StartProbeNetwork(probeUrl,
					probExpectResult);
		} else
			result = super.OnRun(aCommand);
		return result;
	}

	@Override
	public void OnCancel(Integer aCommand) {
		if (aCommand == COMMAND_TYPE_PROBE_NETWORK) {
			m_ProbeNetworkAsyncTask = null;
			isProbingNetwork = false;
			reuseWISPrController();
		} else {
			super.OnCancel(aCommand);
		}
	}

	/*******************************************************************************
	 * MWLanLoginCacheObserver probe network observer wispr event
	 * 
	 * 网络探测事件通知
	 * 
	 ******************************************************************************/
	public interface MWLanLoginCacheObserver {
		public void OnProbeCompleted(int aResult);

		public void OnProbeError(int aErrorCode);
	}
}
