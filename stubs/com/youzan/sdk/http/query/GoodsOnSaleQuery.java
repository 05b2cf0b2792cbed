// Stand-in for the Youzan shop SDK's "goods on sale" query: it asks the project's backend
// replacement, GET http://shop.example/yms/shopapi.i?m=getGoodsOnSale&<params>, over
// HttpURLConnection on a worker thread, and answers on the main thread. Reply:
// {"MsgCode":"000000","MsgText":…,"MsgData":{"totalResults":…,"items":[…]}}; any other MsgCode
// fails with MsgText, a connection or parse error with its message.
package com.youzan.sdk.http.query;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.youzan.sdk.http.engine.OnQuery;
import com.youzan.sdk.http.engine.QueryError;
import com.youzan.sdk.model.goods.GoodsListModel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each put adds an integer to the query string in insertion order, and a repeated key keeps its
 * first place but takes the last value. Each post starts its own thread. Any exception, including
 * an empty body or an HTTP error status thrown by getInputStream, reaches onFailed with its
 * message, which may be null.
 */
public class GoodsOnSaleQuery {
    private static final String URL = "http://shop.example/yms/shopapi.i?m=getGoodsOnSale";

    private final Map<String, Integer> params = new LinkedHashMap<String, Integer>();

    public GoodsOnSaleQuery put(String key, int value) {
        params.put(key, value);
        return this;
    }

    public void post(final OnQuery<GoodsListModel> callback) {
        final StringBuilder url = new StringBuilder(URL);
        for (Map.Entry<String, Integer> param : params.entrySet()) {
            url.append('&').append(param.getKey()).append('=').append(param.getValue());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String failure;
                try {
                    Reply reply = new Gson().fromJson(get(url.toString()), Reply.class);
                    if ("000000".equals(reply.MsgCode)) {
                        final GoodsListModel data = reply.MsgData;
                        answer(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(data);
                            }
                        });
                        return;
                    }
                    failure = reply.MsgText;
                } catch (Exception e) {
                    failure = e.getMessage();
                }
                final QueryError error = new QueryError(failure);
                answer(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(error);
                    }
                });
            }
        }).start();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // The backend's envelope; field names are its JSON keys.
    private static class Reply {
        String MsgCode;
        String MsgText;
        GoodsListModel MsgData;
    }
}
