/*
 * Checks that the disconnect record the app posted to the simulated web server comes back through
 * the read-remote button. The record must be listed as a single row whose time, user, device and
 * operation match, and the keyword filter must work on that row. Disconnecting through the connect
 * button makes the record. The test waits for the server to store it before switching to the log
 * page.
 */
package com.bratero.radar;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratero.radar.ui.ScrollableViewPager;
import com.bratero.radar.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebServer;

/**
 * J15: the disconnect record that the settings page posted to the server comes back on "read
 * remote" (/Record get=all) and is listed in tab 1, one row a record; the keyword filter works on
 * these rows.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLogTest {
    @Test
    public void readsAndFiltersTheRemoteLog() throws Exception {
        AppDriver app = new AppDriver(0);
        MainActivity activity = app.launch(0);
        app.connect();
        // The second click disconnects, and the settings page posts the disconnect record that the
        // wait below counts.
        app.click(R.id.fab_action_connect);
        AppDriver.waitFor(() -> app.server.getRecords().size() == 1, 10000);
        WebServer.Record record = app.server.getRecords().get(0);

        ((ScrollableViewPager) activity.findViewById(R.id.view_pager_main)).setCurrentItem(3);
        ListView list = activity.findViewById(R.id.log_list);
        // Waiting for the two local rows first means a later count of 1 can only come from the
        // remote list replacing them.
        AppDriver.waitFor(() -> list.getAdapter().getCount() == 2, 5000); // the local log
        app.click(R.id.btn_read_remote_log);
        AppDriver.waitFor(() -> list.getAdapter().getCount() == 1, 10000);
        View row = list.getAdapter().getView(0, null, list);
        // The row's time must equal the time the server stored, and the device column must equal
        // this device's Wi-Fi MAC from Utils.
        assertEquals(record.time, text(row, R.id.log_time));
        assertEquals("defaultUser", text(row, R.id.log_user));
        assertEquals(Utils.getConnectedWifiMacAddress(activity), text(row, R.id.log_dev));
        assertEquals("DisconnectFromDevicve", text(row, R.id.log_opera));
        // The detail view is visible on a remote row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.log_detial).getVisibility());

        ((EditText) activity.findViewById(R.id.log_filter)).setText("StaticStudy");
        app.click(R.id.btn_filter_log);
        // No record has StaticStudy in it, so the list empties; the Disconnect keyword then brings
        // the one row back.
        assertEquals(0, list.getAdapter().getCount());
        ((EditText) activity.findViewById(R.id.log_filter)).setText("Disconnect");
        app.click(R.id.btn_filter_log);
        assertEquals(1, list.getAdapter().getCount());
        app.close();
    }

    /**
     * Text of view id inside a row view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
