// Stand-in for the Youzan shop SDK's query callback, called on the main thread.
package com.youzan.sdk.http.engine;

public interface OnQuery<T> {
    void onFailed(QueryError error);

    void onSuccess(T data);
}
