/*
 * Stand-in for the com.zhy.http.okhttp wrapper library over okhttp3, which no registry serves: a
 * built form POST; execute(callback) hands it to okhttp3 asynchronously (enqueue).
 */
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the form POST through one shared okhttp3 client, and every callback runs on okhttp's
 * thread, unlike the library, which posts onError and onResponse to the Android main thread.
 */
public class RequestCall {
    private static final OkHttpClient CLIENT = new OkHttpClient(); // shared by all requests
    private final String url;
    private final Map<String, String> params;

    public RequestCall(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }

    public <T> void execute(final Callback<T> callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet())
            form.add(entry.getKey(), entry.getValue());
        Request request;
        try {
            request = new Request.Builder().url(url).post(form.build()).build();
        } catch (RuntimeException e) { // no or malformed URL: reported like any failed request
            callback.onError(null, e);
            return;
        }
        CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                T result;
                try (Response r = response) {
                    if (!r.isSuccessful())
                        throw new IOException("HTTP " + r.code());
                    result = callback.parseNetworkResponse(r);
                } catch (Exception e) {
                    callback.onError(call, e);
                    return;
                }
                callback.onResponse(result);
            }
        });
    }
}
