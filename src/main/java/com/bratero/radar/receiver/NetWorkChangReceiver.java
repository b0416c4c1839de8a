/*
 * Reacts to each broadcast by checking the active network. When one exists and is connected, it
 * posts an account request to /Accounts, then turns the stored log map into JSON with Gson and
 * posts it to /Upload. With no active network, or one that is not connected, nothing is sent.
 */
package com.bratero.radar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.bratero.radar.RadarApp;
import com.bratero.radar.utils.HttpUtils;
import com.bratero.radar.utils.Prefs;

import java.util.HashMap;
import java.util.Map;

public class NetWorkChangReceiver extends BroadcastReceiver {

    private String tag = "NetWorkChangReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();//获取到NetworkInfo对象。

        if(networkInfo != null && networkInfo.isConnected()) {
            Map<String,String> params = new HashMap<>();
            params.put("getAccounts", "normal");
            HttpUtils.doPost(params, "/Accounts");//每次发现网络连接，都会去尝试下载远程账户

            Log.d(tag, "连接到网络" + networkInfo.getType());//返回的int type  1：wifi 0:移动数据

            // The map is reused, so the upload's parameters hold only putLogs, not getAccounts.
            params.clear();
            Map models = Prefs.getInstance(RadarApp.AppContext).getLogList();
            Gson gson = new Gson();
            String json = gson.toJson(models);

            params.put("putLogs", json);
            HttpUtils.doPost(params, "/Upload");
        }
    }
}
