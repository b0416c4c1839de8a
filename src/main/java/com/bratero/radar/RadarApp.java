/*
 * Keeps the application context in a static field and loads the saved protocol version into
 * Constants before any activity starts.
 */
package com.bratero.radar;

import android.app.Application;
import android.content.Context;

import com.bratero.radar.utils.Prefs;

public class RadarApp extends Application {
    public static Context AppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext = getApplicationContext();
        Constants.PROTOCOL_VER = Prefs.getInstance(AppContext).getProtocolVer();
    }
}
