package renmerix;

/**
 * Result of an HttpController request, delivered on the main thread.
 */
public interface HttpCallBack {

	/** The response body of a 2xx reply. */
	void onSuccess(String response);

	/** Why the request failed: the HTTP status or the error. */
	void onFail(String response);
}
