package com.bratero.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import standin.RadarDevice;

/** J10, protocol 0: "c0 02" fills the three 16x8 noise tables; "AT" and silence give the retry notice. */
@RunWith(RobolectricTestRunner.class)
public class NoiseTest {
    static final int[] CELLS = {R.id.value_1, R.id.value_2, R.id.value_3, R.id.value_4,
            R.id.value_5, R.id.value_6, R.id.value_7, R.id.value_8};

    /** Taps a query button and waits out its query window (5.5 s, door 7.5 s); returns the notice shown. */
    static AlertDialog query(AppDriver app, int button) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        long end = SystemClock.uptimeMillis() + 7600;
        app.click(button);
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 60000);
        AppDriver.waitFor(() -> SystemClock.uptimeMillis() > end, 60000);
        assertTrue(app.activity.findViewById(button).isEnabled());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String cell(ListView list, int row, int col) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(CELLS[col])).getText().toString();
    }

    @Test
    public void noiseTables() throws Exception {
        AppDriver app = new AppDriver(0);
        app.launch(0);
        app.connect();
        // Frames wait for the looper's steps, so that the query windows don't run ahead of the
        // device's replies.
        ShadowChoreographer.setPaused(true);

        AlertDialog notice = query(app, R.id.btn_get_bg_param);
        assertTrue(app.device.commands().contains("c0 02"));
        assertEquals(app.activity.getString(R.string.label_noise_received_notice), shadowOf(notice).getMessage());
        int[] lists = {R.id.inter_noise_list, R.id.exter_noise_list, R.id.updown_noise_list};
        int[][] values = RadarDevice.noiseValues();
        for (int t = 0; t < 3; t++) {
            ListView list = app.activity.findViewById(lists[t]);
            assertEquals(16, list.getAdapter().getCount());
            for (int i = 0; i < 128; i++)
                assertEquals(String.valueOf(values[t][i]), cell(list, i / 8, i % 8));
        }

        // "AT": the tables are blanked and the retry notice shows.
        app.device.setNoiseAt(true);
        notice = query(app, R.id.btn_get_bg_param);
        assertEquals(app.activity.getString(R.string.label_noise_retry_notice), shadowOf(notice).getMessage());
        ListView inter = app.activity.findViewById(R.id.inter_noise_list);
        assertEquals(16, inter.getAdapter().getCount());
        assertEquals("0.0", cell(inter, 0, 0));

        // No answer: the retry notice after the query window, not before, though the window of an
        // answered query was still running.
        app.device.setNoiseAt(false);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        long stale = SystemClock.uptimeMillis() + 5500;
        app.click(R.id.btn_get_bg_param);
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown, 60000);
        AppDriver.waitFor(() -> SystemClock.uptimeMillis() > stale - 3000, 60000);
        app.device.setSilent(true);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        app.click(R.id.btn_get_bg_param);
        AppDriver.waitFor(() -> SystemClock.uptimeMillis() > stale + 500, 60000);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == result);
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != result, 60000);
        notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.activity.getString(R.string.label_noise_retry_notice), shadowOf(notice).getMessage());
        app.close();
    }
}
