/*
 * Stand-in for the xUtils 2 HTTP client (com.lidroid.xutils): a small working replacement.
 * Each request is sent with HttpURLConnection on a background thread; the callback is answered
 * on the main thread. GET sends the URL as given; POST sends the RequestParams form-urlencoded
 * in their charset, or as multipart/form-data (text parts in UTF-8) when a file was added.
 * The body comes back as text in the charset of its Content-Type, else UTF-8. I/O errors and
 * statuses outside 2xx go to onFailure. No cache is kept.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {

    private static final String TAG = "HttpUtils";

    private static final int TIMEOUT_MS = 15 * 1000;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "xutils-http");
            thread.setDaemon(true);
            return thread;
        }
    });

    public HttpUtils() {
    }

    /** Accepted for the callers; this replacement keeps no cache, so every call goes out. */
    public HttpUtils configCurrentHttpCacheExpiry(long currRequestExpiry) {
        return this;
    }

    public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        send(method, url, null, callBack);
    }

    /**
     * Returns nothing, where xUtils returns an HttpHandler that can cancel the request; once
     * queued here, a request cannot be stopped and its result reaches any non-null callBack.
     */
    public <T> void send(final HttpRequest.HttpMethod method, final String url,
                         final RequestParams params, final RequestCallBack<T> callBack) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = execute(method, url, params);
                } catch (HttpException e) {
                    postFailure(mainHandler, callBack, e, e.getMessage());
                    return;
                } catch (Exception e) {
                    Log.w(TAG, method + " " + url + " failed", e);
                    postFailure(mainHandler, callBack, new HttpException(e), e.getMessage());
                    return;
                }
                @SuppressWarnings("unchecked")
                final ResponseInfo<T> info = new ResponseInfo<T>((T) body);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack != null) {
                            callBack.onSuccess(info);
                        }
                    }
                });
            }
        });
    }

    private static <T> void postFailure(Handler mainHandler, final RequestCallBack<T> callBack,
                                        final HttpException error, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onFailure(error, msg);
                }
            }
        });
    }

    /**
     * Each request is sent only once, while xUtils retries a failed request by default.
     */
    private static String execute(HttpRequest.HttpMethod method, String url, RequestParams params)
            throws IOException, HttpException {
        HttpURLConnection conn = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setUseCaches(false);
        try {
            if (method == HttpRequest.HttpMethod.POST) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                if (params != null && params.hasFile()) {
                    String boundary = "----xutils" + UUID.randomUUID().toString().replace("-", "");
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    OutputStream out = conn.getOutputStream();
                    writeMultipart(out, params, boundary);
                    out.close();
                } else {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    byte[] form = formBody(params).getBytes(StandardCharsets.US_ASCII);
                    OutputStream out = conn.getOutputStream();
                    out.write(form);
                    out.close();
                }
            } else {
                conn.setRequestMethod("GET");
            }

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                String message = conn.getResponseMessage();
                throw new HttpException(message != null ? message : "HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            return new String(bytes.toByteArray(), responseCharset(conn.getContentType()));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Like xUtils, which rebuilt the request URI: characters a URI may not hold (spaces,
     * non-ASCII text, a lone '%') are percent-encoded as UTF-8; everything else stays as given.
     */
    private static String encodeUrl(String url) {
        StringBuilder sb = new StringBuilder(url.length());
        int i = 0;
        while (i < url.length()) {
            int cp = url.codePointAt(i);
            int len = Character.charCount(cp);
            if (cp > 0x20 && cp < 0x7f && "\"<>\\^`{|}".indexOf(cp) < 0
                    && (cp != '%' || isEscape(url, i))) {
                sb.append((char) cp);
            } else {
                for (byte b : url.substring(i, i + len).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
                            .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
                }
            }
            i += len;
        }
        return sb.toString();
    }

    private static boolean isEscape(String s, int i) {
        return i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                && Character.digit(s.charAt(i + 2), 16) >= 0;
    }

    private static String formBody(RequestParams params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        String charset = params.getCharset() != null ? params.getCharset() : "UTF-8";
        for (RequestParams.BodyParam p : params.getBodyParams()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p.name != null ? p.name : "", charset)).append('=')
                    .append(URLEncoder.encode(p.value != null ? p.value : "", charset));
        }
        return sb.toString();
    }

    private static void writeMultipart(OutputStream out, RequestParams params, String boundary)
            throws IOException {
        for (RequestParams.BodyParam p : params.getBodyParams()) {
            String name = p.name != null ? p.name : "";
            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append("\r\n");
            if (p.file != null) {
                head.append("Content-Disposition: form-data; name=\"").append(name)
                        .append("\"; filename=\"").append(p.file.getName()).append("\"\r\n");
                head.append("Content-Type: application/octet-stream\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                InputStream in = new FileInputStream(p.file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
            } else {
                head.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n");
                head.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                head.append(p.value != null ? p.value : "");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            }
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static Charset responseCharset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    String name = part.substring(8).trim().replace("\"", "");
                    try {
                        return Charset.forName(name);
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
