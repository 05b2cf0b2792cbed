/*
 * Stand-in for the xUtils 2 HTTP client (com.lidroid.xutils): the error handed to
 * RequestCallBack.onFailure (an I/O error, or a response status outside 2xx).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    public HttpException(String detailMessage) {
        super(detailMessage);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
