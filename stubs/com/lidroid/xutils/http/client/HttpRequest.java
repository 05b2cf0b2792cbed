/*
 * Stand-in for the xUtils 2 HTTP client (com.lidroid.xutils): only the request methods the app
 * sends with HttpUtils.send.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }
}
