/*
 * One shared instance queues every request on a single background thread, so requests run one
 * after another in the order exe was called. Each request encodes the parameters, writes them,
 * reads the status and body, and hands the outcome to deliver. deliver posts the callback onto the
 * main looper.
 */
package renmerix;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts a form to the Wi-Fi portal off the main thread and reports the reply on the main thread.
 */
public class HttpController {

	private static final String TAG = "HttpController";
	private static final int TIMEOUT_MS = 15 * 1000;

	/**
	 * Created lazily in getInstance; synchronized keeps two first callers from making two
	 * instances, and so two executors.
	 */
	private static HttpController instance;

	/**
	 * A single worker thread, so a slow request delays every request queued behind it.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private HttpController() {
	}

	public static synchronized HttpController getInstance() {
		if (instance == null) {
			instance = new HttpController();
		}
		return instance;
	}

	/**
	 * POSTs params as application/x-www-form-urlencoded (UTF-8) to url. A 2xx reply goes to
	 * onSuccess with its body, anything else to onFail.
	 */
	public void exe(final List<NameValuePair> params, final String url, final HttpCallBack cb) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					// Parameters are encoded before any connection is opened.
					byte[] body = encode(params).getBytes("UTF-8");
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setConnectTimeout(TIMEOUT_MS);
					conn.setReadTimeout(TIMEOUT_MS);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(body);
					out.close();

					// getResponseCode sends the request and waits for the status, bounded by the
					// 15 s read timeout.
					int code = conn.getResponseCode();
					if (code >= 200 && code < 300) {
						String response = read(conn.getInputStream());
						deliver(cb, true, response);
					} else {
						// A non-2xx body is not read; the callback gets only text such as "HTTP
						// 404".
						deliver(cb, false, "HTTP " + code);
					}
				} catch (IOException e) {
					Log.e(TAG, "request failed: " + url, e);
					deliver(cb, false, e.toString());
				} finally {
					// disconnect runs on every path, including an IOException thrown after the
					// connection was opened.
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	private void deliver(final HttpCallBack cb, final boolean success, final String response) {
		// The callback always runs on the main thread, never on the worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					cb.onSuccess(response);
				} else {
					cb.onFail(response);
				}
			}
		});
	}

	private static String encode(List<NameValuePair> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : params) {
			// The separator goes only between pairs; for example [(a,1),(b,null)] gives "a=1&b=",
			// with a null value leaving the right side empty.
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
			if (pair.getValue() != null) {
				sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			// The body is decoded as UTF-8 whatever charset the server declares.
			return bos.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
