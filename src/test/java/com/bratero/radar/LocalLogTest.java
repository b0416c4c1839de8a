/*
 * Checks the log page against the local device log written by one connect and one disconnect. It
 * then checks that the keyword filter narrows the list and that an empty filter restores it.
 * Finally a DELETELOG ConfirmDialog removes dev_log.txt, and reading the log again gives an empty
 * list. The list view is kept in a field so that opera can read a row's operation text.
 */
package com.bratero.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bratero.radar.dialog.ConfirmDialog;
import com.bratero.radar.ui.ScrollableViewPager;
import com.bratero.radar.ui.logFragment.LogFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J14: the log page lists the entries LoggerWrap wrote for a connect and a disconnect, newest
 * first; the keyword filter narrows the list and an empty keyword restores it.
 * J17: confirming a ConfirmDialog of type DELETELOG deletes the log file.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalLogTest {
    /**
     * The log page's list view, set once the log is read and shared with opera.
     */
    private ListView list;

    @Test
    public void listsFiltersAndDeletesTheLocalLog() throws Exception {
        AppDriver app = new AppDriver(0);
        MainActivity activity = app.launch(0);
        // Connecting and then clicking the connect button again disconnects, which writes the two
        // log entries the test expects.
        app.connect();
        app.click(R.id.fab_action_connect);
        AppDriver.waitFor(() -> !app.nio().isConnected(), 10000);
        AppDriver.idle(200);

        ((ScrollableViewPager) activity.findViewById(R.id.view_pager_main)).setCurrentItem(3);
        // the log page's view is made again: its tabs come back in the new pager
        FragmentManager fm = activity.getSupportFragmentManager();
        // get() throws if no LogFragment is attached, and commitNow runs each step at once, so the
        // page view is rebuilt before the clicks below.
        Fragment page = fm.getFragments().stream().filter(f -> f instanceof LogFragment).findFirst().get();
        fm.beginTransaction().detach(page).commitNow();
        fm.beginTransaction().attach(page).commitNow();
        AppDriver.idle(100);
        app.click(R.id.btn_read_local_log);
        list = activity.findViewById(R.id.log_list);
        // Two rows, newest first: the disconnect entry at row 0 and the connect entry at row 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("断开设备", opera(0));
        assertEquals("连接到设备", opera(1));

        ((EditText) activity.findViewById(R.id.log_filter)).setText("连接");
        app.click(R.id.btn_filter_log);
        // The connect keyword matches only the connect entry, leaving one row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("连接到设备", opera(0));
        // Clearing the keyword and filtering again brings back both rows in the same order.
        app.click(R.id.btn_clear_log);
        app.click(R.id.btn_filter_log);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("断开设备", opera(0));

        File logFile = new File(activity.getFilesDir(), "dev_log.txt");
        assertTrue(logFile.exists());
        // The dialog is created directly with type DELETELOG, and its confirm button performs the
        // deletion.
        ConfirmDialog.create(activity, "删除日志", "确认删除本地日志?", "defaultUser", ConfirmDialog.DELETELOG, "", "");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_save).performClick();
        AppDriver.idle(100);
        assertFalse(logFile.exists());
        app.click(R.id.btn_read_local_log);
        // With the file gone, reading the local log gives an empty list.
        assertEquals(0, list.getAdapter().getCount());
        app.close();
    }

    /**
     * Builds row view row with no view to reuse and returns the text of its log_opera field.
     */
    private String opera(int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.log_opera)).getText().toString();
    }
}
