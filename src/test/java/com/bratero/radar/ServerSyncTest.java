/*
 * Checks the app's traffic with the web server in one sequence. A connect and a disconnect first
 * leave two log entries in Prefs. Connectivity broadcasts then decide whether those entries are
 * uploaded and the accounts fetched. Direct HttpUtils.doPost calls are judged only by the events
 * they post on EventBus. The test subscribes to LoginEvent and HttpErrorEvent into a shared list,
 * and post clears that list before each call. The server address is switched to a refused path
 * only at the end, so only the last two posts give HttpErrorEvent.
 */
package com.bratero.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bratero.radar.data.LogModel;
import com.bratero.radar.events.HttpErrorEvent;
import com.bratero.radar.events.LoginEvent;
import com.bratero.radar.utils.HttpUtils;
import com.bratero.radar.utils.Prefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * J18: a connectivity broadcast with a connected network fetches the server's accounts into Prefs
 * and uploads the logs LoggerWrap stored, which are cleared on "logUploadSuccess"; without a
 * connected network nothing is posted.
 * J19: HttpUtils.doPost login replies give LoginEvent(true/false); a refused post gives
 * HttpErrorEvent, flagged as a login only for a login post.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    /**
     * Filled by the subscriber methods and polled by waitFor inside post, so a
     * CopyOnWriteArrayList lets both sides touch it without a ConcurrentModificationException.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onLogin(LoginEvent e) {
        events.add(e);
    }

    @Subscribe
    public void onHttpError(HttpErrorEvent e) {
        events.add(e);
    }

    @Test
    public void syncsOnNetworkChangeAndReportsReplies() throws Exception {
        AppDriver app = new AppDriver(0);
        // The account added before launch is what the later fetch must bring into Prefs, and what
        // the login posts are checked against.
        app.server.addAccount("zhang", "pw1");
        MainActivity activity = app.launch(0);
        app.connect();
        // After the earlier connect this click ends the connection, which is why Prefs then holds
        // a connect and a disconnect entry.
        app.click(R.id.fab_action_connect);
        AppDriver.waitFor(() -> app.server.getRecords().size() == 1, 10000);
        Prefs prefs = Prefs.getInstance(activity);
        assertEquals(2, prefs.getLogList().size());
        // The stored logs read back with the types they were saved with.
        Map<Integer, LogModel> stored = prefs.getLogList();
        assertEquals("ConnectToDevicve", stored.get(0).operation);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a DISCONNECTED active network the broadcast must post nothing; the idle second
        // gives a stray upload time to arrive before the empty check.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.idle(1000);
        assertTrue(app.server.getLogs().isEmpty());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waiting on both conditions makes sure the account fetch and the upload reply have both
        // been handled before the checks below.
        AppDriver.waitFor(() -> prefs.getUserAccountList() != null && prefs.getLogList().isEmpty(), 10000);
        assertEquals("pw1", prefs.getUserAccountList().get("zhang"));
        String uploaded = app.server.getLogs().get(0);
        assertTrue(uploaded, uploaded.contains("\"operation\":\"ConnectToDevicve\""));
        assertTrue(uploaded, uploaded.contains("\"operation\":\"DisconnectFromDevicve\""));
        // Log ids must reach the server in integer form, not as a double such as 0.0 for the first
        // entry.
        assertFalse(uploaded, uploaded.contains("\"id\":0.0"));

        // Registered only now, so the connectivity steps above add nothing to events.
        EventBus.getDefault().register(this);
        Map<String, String> login = new HashMap<>();
        login.put("account", "zhang");
        login.put("password", "pw1");
        assertTrue(((LoginEvent) post(login)).getResult());
        login.put("password", "wrong");
        // A wrong password still gives a LoginEvent, with a false result rather than an error
        // event.
        assertTrue(!((LoginEvent) post(login)).getResult());

        // Every post from here is refused, so post returns HttpErrorEvent. With the same endpoint,
        // only the params decide the login flag: true for the login map, false for the accounts
        // map.
        prefs.setServerAddr("http://127.0.0.1:" + app.server.getPort() + "/Closed");
        assertTrue(((HttpErrorEvent) post(login)).isLogin());
        Map<String, String> accounts = new HashMap<>();
        accounts.put("getAccounts", "normal");
        assertTrue(!((HttpErrorEvent) post(accounts)).isLogin());
        app.close();
    }

    /** Posts through HttpUtils.doPost and returns the one event it gives. */
    private Object post(Map<String, String> params) {
        // Cleared first so events from earlier calls are not taken as this call's answer.
        events.clear();
        HttpUtils.doPost(params, "/Login");
        AppDriver.waitFor(() -> !events.isEmpty(), 10000);
        // Only the first event is returned; a second event from the same call would go unchecked.
        return events.get(0);
    }
}
