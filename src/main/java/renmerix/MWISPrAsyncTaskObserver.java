package renmerix;

/**
 * Receives the steps of a WISPrAsyncTask: begin, the work itself (OnRun, on the worker thread),
 * completion, error and cancel. Every step is a no-op here; the WLan controllers override what
 * they handle.
 */
public abstract class MWISPrAsyncTaskObserver {

	public void OnBeginExecute(Integer aCommand) {
	}

	public void OnExecuteCompleted(Integer aCommand, Integer result) {
	}

	public void OnExecuteError(Integer aCommand, int aErrorCode) {
	}

	/**
	 * Runs on the worker thread; the result goes to OnExecuteCompleted. -1 when nothing is done.
	 */
	public Integer OnRun(Integer aCommand) {
		return -1;
	}

	public void OnCancel(Integer aCommand) {
	}
}
