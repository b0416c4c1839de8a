/*
 * Keeps the app's small settings in one private SharedPreferences file named "local", reached
 * through a single lazily created Prefs instance. Flags, strings and the protocol number are
 * written with apply and read back with fixed fallbacks. Account and log maps travel through Gson
 * as JSON strings, and the log map is read, extended and written back whole on every addition.
 * Device locations use a separate org.json format, a JSON array holding one object of
 * name-location pairs, saved with commit.
 */
package com.bratero.radar.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bratero.radar.data.LogModel;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prefs {
    /**
     * Holder for the single shared instance; null until getInstance first runs.
     */
    private static Prefs prefs;

    private static final String IS_NEW_USER = "new";
    private static final String IS_LOG_ENABLED = "log";
    private static final String TIME_X = "time";
    private static final String SHOW_HIDDEN_NETWORK = "showhidden";
    private static final String SERVER_ADDR = "";
    private static final String WIFI_PWD = "wifipwd";
    private static final String USER_NAME = "username";
    private static final String USER_ACCOUNTS = "accounts";
    private static final String LOGS = "logs";
    /**
     * Gson needs this full generic type to rebuild Integer keys and LogModel values, because JSON
     * object keys are stored as strings.
     */
    private static final Type LOG_LIST_TYPE = new TypeToken<Map<Integer, LogModel>>() {
    }.getType();
    private final static String CURRENT_DEV = "currdev";

    private static final String SHOW_CONFIG_DATA = "showdata";
    private static final String PROTOCOL_VER = "protocol";
    private SharedPreferences sharedPreferences;

    /**
     * Private, so the only way in is getInstance and the whole app shares one SharedPreferences
     * handle.
     */
    private Prefs(Context context) {
        sharedPreferences = context.getSharedPreferences("local", Context.MODE_PRIVATE);
    }

    /**
     * The first call builds the instance from its Context; every later call returns that same
     * object and ignores the Context it passes.
     */
    public static Prefs getInstance(Context context) {
        if (null != prefs) {
            return prefs;
        } else {
            prefs = new Prefs(context);
            return prefs;
        }
    }

    /**
     * Reports true until something stores false under this key, so a fresh install counts as new.
     */
    public boolean isNew() {
        return sharedPreferences.getBoolean(IS_NEW_USER, true);
    }

    public void setOperaLogEnabled(boolean isLogEnabled) {
        sharedPreferences.edit().putBoolean(IS_LOG_ENABLED, isLogEnabled).apply();
    }

    public void setShowHiddenNetWork(boolean isShow) {
        sharedPreferences.edit().putBoolean(SHOW_HIDDEN_NETWORK, isShow).apply();
    }

    public boolean isOperaLogState() {
        // Logging counts as on when the flag was never written.
        return sharedPreferences.getBoolean(IS_LOG_ENABLED, true);
    }

    public boolean isShowHiddenNetWork() {
        // Hidden networks stay hidden unless this flag was explicitly stored as true.
        return sharedPreferences.getBoolean(SHOW_HIDDEN_NETWORK, false);
    }

    public void setTime() {
        sharedPreferences.edit().putLong(TIME_X, System.currentTimeMillis()).apply();
    }

    public void setServerAddr(String serverAddr) {
        sharedPreferences.edit().putString(SERVER_ADDR, serverAddr).apply();
    }

    public String getServerAddr() {
        return sharedPreferences.getString(SERVER_ADDR, "https://203.0.113.10:8443/Radar");
    }

    public void setWiFiPwd(String pwd) {
        sharedPreferences.edit().putString(WIFI_PWD, pwd).apply();
    }

    public String getWiFiPwd() {
        return sharedPreferences.getString(WIFI_PWD, "11111111");
    }

    public void setUserName(String username) {
        sharedPreferences.edit().putString(USER_NAME, username).apply();
    }

    public String getUserName() {
        return sharedPreferences.getString(USER_NAME, "defaultUser");
    }

    /**
     * The whole map is serialised at once, replacing any earlier account list in a single write.
     */
    public <K, V> void setUserAccountList(Map<K, V> accountMap) {
        setHashMap(accountMap, USER_ACCOUNTS);
    }

    /**
     * Always decodes as String keys and String values, whatever K and V the caller expects; a
     * missing list can come back null, which userVerify checks for.
     */
    public <K, V> Map<K, V> getUserAccountList() {
        return getHashMap(USER_ACCOUNTS, new TypeToken<Map<String, String>>() {
        }.getType());
    }

    /**
     * Read-modify-write: the stored map is decoded, one entry added and the whole map re-encoded.
     * Keys follow the current size, so with three logs stored the next one gets key 3.
     */
    public void addLogList(LogModel logModel) {
        Map<Integer, LogModel> logList = getHashMap(LOGS, LOG_LIST_TYPE);
        // Nothing stored yet decodes to null, so start from an empty map.
        if (null == logList) {
            logList = new HashMap<>();
        }
        logList.put(logList.size(), logModel);
        setHashMap(logList, LOGS);
    }

    public <K, V> Map<K, V> getLogList() {
        return getHashMap(LOGS, LOG_LIST_TYPE);
    }

    /**
     * Stores an empty map instead of removing the key, so the next addLogList numbers from 0
     * again.
     */
    public void clearLogList() {
        setHashMap(new HashMap<Integer, LogModel>(), LOGS);
    }

    /*
     * 功能描述：集合（HashMap）保存
     */
    private <K, V> void setHashMap(Map<K, V> map, String key) {
        // Serialisation errors are printed and swallowed, leaving the earlier stored value in
        // place.
        try {
            // 保存数据
            sharedPreferences.edit().putString(key, new Gson().toJson(map)).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 功能描述：集合（HashMap）读取
     */
    private <K, V> Map<K, V> getHashMap(String key, Type type) {
        // The type token decides which key and value classes Gson builds from the stored JSON.
        String data = sharedPreferences.getString(key, "");
        return new Gson().fromJson(data, type);
    }

    public void setCurrDev(String name) {
        sharedPreferences.edit().putString(CURRENT_DEV, name).apply();
    }

    public String getCurrDev() {
        return sharedPreferences.getString(CURRENT_DEV, "");
    }

    public void setShowConfigData(boolean configData) {
        sharedPreferences.edit().putBoolean(SHOW_CONFIG_DATA, configData).apply();
    }

    public boolean getShowConfigData() {
        return sharedPreferences.getBoolean(SHOW_CONFIG_DATA, false);
    }

    public void setProtocolVer(int version) {
        sharedPreferences.edit().putInt(PROTOCOL_VER, version).apply();
    }

    public int getProtocolVer() {
        return sharedPreferences.getInt(PROTOCOL_VER, 0);
    }

    private static final String DEV_LOC = "devlocation";

    /**
     * Read-modify-write of the whole location map; a name already present has its location
     * replaced.
     */
    public void updateDevLocMap(String name, String loc) {
        Map<String, String> devLocMap = getDevLocMap();
        devLocMap.put(name, loc);
        putHashMapData(DEV_LOC, devLocMap);
    }


    public Map<String, String> getDevLocMap() {
        return getHashMapData(DEV_LOC);
    }


    /**
     * 功能描述：将map 集合转化为字符串并保存到 SP
     */
    private void putHashMapData(String tag, Map<String, String> dataMap) {
        // All pairs go into one JSONObject wrapped in a one-element array, the shape
        // getHashMapData reads back.
        JSONArray array = new JSONArray();
        Iterator it = dataMap.entrySet().iterator();
        JSONObject object = new JSONObject();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
            try {
                // A pair that org.json rejects, such as one with a null key, is skipped.
                object.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
            }
        }
        array.put(object);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(tag, array.toString());
        // commit writes synchronously, unlike the apply calls elsewhere, so the map is stored when
        // this returns.
        editor.commit();
    }

    /**
     * 功能描述：读取sp中保存的HashMap是组装数据（将sp中json 数据转化为 map）
     */
    private Map<String, String> getHashMapData(String tag) {
        // Built before parsing so the caller still gets a usable map when parsing fails.
        final Map<String, String> map = new HashMap<>();
        String savedString = sharedPreferences.getString(tag, "");
        try {
            // When nothing is stored or the text is not a JSON array this throws, and the map
            // collected so far is returned.
            JSONArray array = new JSONArray(savedString);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                JSONArray names = object.names();
                // An object with no keys has null names and is skipped.
                if (names == null) continue;
                for (int j = 0; j < names.length(); j++) {
                    String key = names.getString(j);
                    String value = object.getString(key);
                    map.put(key, value);
                }
            }
            return map;
        } catch (JSONException e) {
        }
        return map;
    }

    /**
     * Parses the full stored map on each call just to test one key.
     */
    public boolean containsDevLoc(String name) {
        return getHashMapData(DEV_LOC).containsKey(name);
    }
}
