/*
 * Stand-in for the com.zhy.http.okhttp wrapper library over okhttp3, which no registry serves: the
 * result of a request, called on okhttp's thread. A 2xx reply goes through parseNetworkResponse to
 * onResponse; an IO error, a non-2xx reply or a failed parse goes to onError.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

    public abstract T parseNetworkResponse(Response response) throws Exception;

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(T response);
}
