/*
 * Runs the settings page's save-all flow under protocol 0. The save button is disabled while the
 * confirm dialog is open. After confirming, the send thread reads the settings ("c0 01") and
 * writes them ("bf 00"). It shows them in a summary dialog, whose status changes from waiting to
 * saved and stays saved past a later failed event. Closing the summary must unregister it from the
 * EventBus.
 */
package com.bratero.radar;

import static com.bratero.radar.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import com.tao.admin.loglib.FileUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J7: the settings page's save button asks through ConfirmDialog, then the send thread runs in
 * save mode: it reads the settings ("c0 01", logged as SaveConfig), has them written ("bf 00") and
 * shows them in SummaryDialog (protocol 0 rows), whose status line turns from waiting to saved.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveAllTest {
    @Test
    public void savesAllAndShowsSummary() throws Exception {
        AppDriver app = new AppDriver(0);
        MainActivity a = app.launch(0);
        app.connect();
        // The save button is enabled and the load spinner hidden once the connect read-back is
        // done, so the commands counted next all come from the save.
        AppDriver.waitFor(() -> a.findViewById(R.id.btn_save_config).isEnabled()
                && a.findViewById(R.id.pb_load_config).getVisibility() != android.view.View.VISIBLE, 10000);
        int sent = app.device.commands().size();

        app.click(R.id.btn_save_config);
        // The save button stays disabled while its ConfirmDialog is open.
        assertFalse(a.findViewById(R.id.btn_save_config).isEnabled());
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.label_save_hint), text(confirm, R.id.dialog_confirm_info));
        confirm.findViewById(R.id.btn_confirm_save).performClick();
        assertFalse(confirm.isShowing());

        // The summary is the first later dialog with a summray_info view, which tells it apart
        // from the confirm dialog.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.summray_info) != null, 10000);
        Dialog summary = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.label_wait_save), text(summary, R.id.summray_info));
        // The values match the simulated device's read-back, such as 0.8 m for X and 3.0 m for Y,
        // each with its unit.
        assertEquals(Arrays.asList("是", "0.8m", "3.0m", "2.0s", "4.0s", "B", "直杆"), Arrays.asList(
                text(summary, R.id.summray_modecar), text(summary, R.id.summray_x), text(summary, R.id.summray_y),
                text(summary, R.id.summray_fall_time), text(summary, R.id.summray_rise_time),
                text(summary, R.id.summray_rf_table), text(summary, R.id.summray_radar_type)));
        // The left X distance row is hidden for protocol 0.
        assertEquals(android.view.View.GONE, summary.findViewById(R.id.summray_distance_x_left).getVisibility());

        AppDriver.waitFor(() -> text(summary, R.id.summray_info).equals(a.getString(R.string.label_settings_saved)), 5000);
        List<String> c = app.device.commands();
        // The first two commands after the count are the read and then the write, in that order.
        assertEquals(Arrays.asList("c0 01", "bf 00"), c.subList(sent, sent + 2));
        // Exactly one SaveConfig log line, so the save is logged once and not per command.
        assertEquals(1, Arrays.stream(FileUtils.readDevLogLines())
                .filter(l -> l.contains("I/SaveConfig]") && l.endsWith("保存设置;c0 01")).count());
        AppDriver.idle(8000); // the page's failed event 7 s after the summary leaves it saved
        assertEquals(a.getString(R.string.label_settings_saved), text(summary, R.id.summray_info));
        summary.findViewById(R.id.btn_confirm_summary).performClick();
        assertFalse(summary.isShowing());
        // After closing, the summary dialog is no longer on the EventBus.
        assertFalse(ResetTest.subscribed(summary, R.id.btn_confirm_summary));
        app.close();
    }

}
