/*
 * Sends form POST requests to the server address stored in Prefs and turns each text reply into an
 * app-wide effect. doPost adds the hashed api key and the caller's parameters, and remembers
 * whether the request was a login (it has an "account" key). The asynchronous callback matches the
 * reply against fixed strings or a JSON prefix. Login results and network errors go out as
 * EventBus events, an upload acknowledgement clears the stored log list, and JSON replies become
 * remote log events or a saved user account map.
 */
package com.bratero.radar.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bratero.radar.RadarApp;
import com.bratero.radar.data.LogModel;
import com.bratero.radar.events.GetRemoteLogEvent;
import com.bratero.radar.events.HttpErrorEvent;
import com.bratero.radar.events.LoginEvent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class HttpUtils {

    private static final String WEB_REPO_LOGIN_SUCCESS = "loginSuccess";
    private static final String WEB_REPO_LOGIN_ERROR = "loginFaile";
    private static final String WEB_REPO_LOG_UPLOAD_SUCCESS = "logUploadSuccess";

    // true while the pending request carries an "account" parameter (login request)
    private static boolean isLogin=false;

    /**
     * The URL is the stored server address with type appended by plain concatenation, so any
     * separator between them must already be in one of the two strings.
     */
    public static void doPost(Map<String, String> params, String type) {
        PostFormBuilder builder = OkHttpUtils.post()
                .url(Prefs.getInstance(RadarApp.AppContext).getServerAddr() + type);

        // the server expects the MD5 of the shared api key
        builder.addParams("apiKey", CryptoUtil.getMD5Text("API_KEY_PLACEHOLDER"));
        isLogin=false;

        // With null params only apiKey is sent. Entries with null values are not sent, but an
        // "account" key still marks the request as a login even when its value is null.
        if (null != params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (null != entry.getValue()) {
                    builder.addParams(entry.getKey(), entry.getValue());
                }
                if (entry.getKey().equals("account")){
                    isLogin=true;
                }
            }
        }

        // Kept for this request, since a later doPost resets the shared flag before this reply.
        final boolean login = isLogin;
        // The callback runs after doPost has returned, so results reach callers only through
        // EventBus events or Prefs changes, never as a return value.
        builder.build().execute(new HttpCallback() {
            @Override
            public void onError(Call call, Exception e) {
                EventBus.getDefault().post(new HttpErrorEvent(e,login));
                isLogin=false;
            }

            @Override
            public void onResponse(String data) {
                isLogin=false;
                // Replies are compared as exact strings, so a reply with extra whitespace or
                // different case falls through to the JSON checks below.
                if (WEB_REPO_LOGIN_SUCCESS.equals(data)) {

                    EventBus.getDefault().post(new LoginEvent(true));
                } else if (WEB_REPO_LOGIN_ERROR.equals(data)) {
                    EventBus.getDefault().post(new LoginEvent(false));
                } else if (WEB_REPO_LOG_UPLOAD_SUCCESS.equals(data)) {
                    Prefs.getInstance(RadarApp.AppContext).clearLogList();
                    Log.d("HttpUtils","Delete Preferences Log");
                } else if (data.length() > 2) {
                    String head = data.substring(0,2);
                   if (head.equals("[{")){
                       Gson gson = new Gson();

                       List<LogModel> logModels = gson.fromJson(data, new TypeToken<List<LogModel>>(){}.getType());
                       EventBus.getDefault().post(new GetRemoteLogEvent(logModels));
                   }
                    if (head.equals("{\"")){
                        Gson gson = new Gson();

                        Map<String, String> userAccount = gson.fromJson(data, new TypeToken<Map<String, String>>(){}.getType());
                        // The whole parsed map is handed to Prefs in one call, with no merging
                        // done here.
                        Prefs.getInstance(RadarApp.AppContext).setUserAccountList(userAccount);
                        Log.d("HttpUtils","User account list updated");
                    }

                }
            }
        });
    }

    public static void post(Map<String, String> params, String type) {
        doPost(params, type);
    }

    private static abstract class HttpCallback extends Callback<String> {

        @Override
        public String parseNetworkResponse(Response response) throws IOException {
            // The whole body is read as text, and an OkHttp body can be consumed only once, so
            // this string is the only copy onResponse receives.
            return response.body().string();
        }
    }
}
