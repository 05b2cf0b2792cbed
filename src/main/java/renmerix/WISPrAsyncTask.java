/*
 * Runs one numbered command off the UI thread on behalf of an observer. onPreExecute reports the
 * start, doInBackground calls the observer's OnRun with the command, and then onPostExecute or
 * onCancelled hands the outcome back. isRunning reports true for the span in between.
 */
package renmerix;

import android.os.AsyncTask;

public class WISPrAsyncTask extends AsyncTask<String, Integer, Integer>{

	private Integer m_Command = -1;
	private Integer m_SessionTimeout = 2000;
	private MWISPrAsyncTaskObserver m_Observer = null;
	private Boolean m_bIsRunning;
	
	public WISPrAsyncTask(MWISPrAsyncTaskObserver aObserver, Integer aCommand){
		m_Command = aCommand;
		m_SessionTimeout = 2000;
		m_Observer = aObserver;
		m_bIsRunning = false;
	}
	
	public boolean isRunning(){
		return m_bIsRunning;
	}
	
	public void setSessionTimeout(Integer aTimetout){
		m_SessionTimeout = aTimetout;
	}

	/**
	 * AsyncTask calls this instead of onPostExecute once the task is cancelled, so
	 * OnExecuteCompleted never fires for a cancelled run.
	 */
	@Override
	protected void onCancelled (){
		m_Observer.OnCancel(m_Command);
		m_bIsRunning = false;
	}

	@Override
	protected void onPostExecute(Integer result) {
		m_bIsRunning = false;
		m_Observer.OnExecuteCompleted(m_Command, result);
	}

	@Override
	protected void onPreExecute() {
		m_bIsRunning = true;
		m_Observer.OnBeginExecute(m_Command);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected Integer doInBackground(String... params) {
		m_bIsRunning = true;
		return m_Observer.OnRun(m_Command);
	}
}
