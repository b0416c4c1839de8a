/*
 * Drives the vehicle-count tab of the log page against a device loaded with eight timed records.
 * It fetches all records through the progress dialog, then shows subsets by record number and by
 * date, filters them by keyword and finally clears the statistic. Expected text is built by rows
 * from the same ROWS table that produced the device timestamps, so each row's number, date and
 * words match what the device was given. The count dialog is looked up again after each click of
 * its button. The last part repeats the fetch with only three records.
 */
package com.bratero.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bratero.radar.events.VehicleCountProgressChangeEvent;
import com.bratero.radar.ui.ScrollableViewPager;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * J16: log page tab 2. "Get all" sends "c3 00" and shows the progress dialog until the device's
 * records are in; they are shown by number range, by a date range from the time picker, and all
 * again after the dates are cleared; the keyword filter narrows and restores them; "clear
 * statistic" sends "c3 ff" and "bf 00".
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleCountTest {
    /**
     * The date prefix shared by every row; ROWS holds each row's time and the text shown after it,
     * in device order.
     */
    private static final String H = "2024-03-10-";
    private static final String[] ROWS = {"08:00:00 进入雷达区域", "09:00:00 离开雷达区域", "10:00:00 进入雷达区域",
            "11:00:00 离开雷达区域", "12:00:00 进入雷达区域", "13:00:00 离开雷达区域", "14:00:00 进入雷达区域", "15:00:00 道闸重启"};

    @Test
    public void getsShowsFiltersAndClearsVehicleCount() throws Exception {
        AppDriver app = new AppDriver(0);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        long[] times = new long[8];
        for (int i = 0; i < 8; i++)
            times[i] = (f.parse(H + ROWS[i].substring(0, 8)).getTime() - f.parse("1900-01-01-00:00:00").getTime()) / 1000;
        // The second array gives each record's kind by index: 1 for the entering rows, 0 for the
        // leaving rows and 7 for the restart row.
        app.device.setVehicleRecords(times, new int[]{1, 0, 1, 0, 1, 0, 1, 7});
        MainActivity activity = app.launch(0);
        app.connect();
        ((ScrollableViewPager) activity.findViewById(R.id.view_pager_main)).setCurrentItem(3);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        TextView shown = activity.findViewById(R.id.tv_vehicle_statistic);
        TextView total = activity.findViewById(R.id.tv_vehicle_statistic_total_count);
        // a keyword filter before anything is shown finds nothing and throws nothing
        ((EditText) activity.findViewById(R.id.log_filter)).setText("进入");
        app.click(R.id.btn_filter_log);
        // Checked through EventBus log messages that name Tab2.
        assertTrue(ShadowLog.getLogsForTag("EventBus").stream().noneMatch(l -> l.msg.contains("Tab2")));

        app.click(R.id.btn_get_vehicle_count);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_get_all_vehical_count).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The progress dialog must close by itself once the records are in.
        AppDriver.waitFor(() -> !progress.isShowing(), 10000);
        assertEquals("100%", text(progress.findViewById(R.id.tv_progress)));
        // The progress subscriber must be gone from EventBus after the fetch.
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(VehicleCountProgressChangeEvent.class));
        assertTrue(app.device.commands().contains("c3 00"));

        ((EditText) dialog.findViewById(R.id.vehical_count_item_from)).setText("5");
        ((EditText) dialog.findViewById(R.id.vehical_count_item_to)).setText("3");
        // From 5 to 3 is read in either order: rows 3 to 5, numbered from 3.
        show(dialog);
        assertEquals(rows(3, 3, 5), text(shown));
        assertEquals("3", text(total));

        // a number beyond int range counts as an empty field: to 100
        app.click(R.id.btn_get_vehicle_count);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.vehical_count_item_from)).setText("6");
        ((EditText) dialog.findViewById(R.id.vehical_count_item_to)).setText("99999999999");
        show(dialog);
        // Only eight records exist, so a range from 6 up to 100 ends at row 8, still numbered from
        // 6.
        assertEquals(rows(6, 6, 8), text(shown));

        // one date only: the records of that second
        app.click(R.id.btn_get_vehicle_count);
        dialog = ShadowDialog.getLatestDialog();
        pick(dialog, R.id.btn_date_picker_from, 10, 0);
        show(dialog);
        // Only the 10:00:00 record, row 3, matches; date results are numbered from 1, unlike
        // number ranges.
        assertEquals(rows(1, 3, 3), text(shown));

        app.click(R.id.btn_get_vehicle_count);
        dialog = ShadowDialog.getLatestDialog();
        pick(dialog, R.id.btn_date_picker_from, 9, 30);
        pick(dialog, R.id.btn_date_picker_to, 12, 30);
        // The picked time is shown as yyyy.MM.dd.HH:mm:ss.
        assertEquals("2024.03.10.09:30:00", text(dialog.findViewById(R.id.vehical_count_data_from)));
        show(dialog);
        // 09:30 to 12:30 takes the 10:00, 11:00 and 12:00 rows (3 to 5), numbered 1 to 3.
        assertEquals(rows(1, 3, 5), text(shown));

        app.click(R.id.btn_get_vehicle_count);
        dialog = ShadowDialog.getLatestDialog();
        // The reopened dialog still holds the last to date.
        assertEquals("2024.03.10.12:30:00", text(dialog.findViewById(R.id.vehical_count_data_to)));
        dialog.findViewById(R.id.btn_clear_data).performClick();
        // Clearing empties the date fields, so the next show lists all eight rows.
        assertEquals("", text(dialog.findViewById(R.id.vehical_count_data_to)));
        show(dialog);
        String all = rows(1, 1, 8);
        assertEquals(all, text(shown));
        assertEquals("8", text(total));

        ((EditText) activity.findViewById(R.id.log_filter)).setText("进入");
        app.click(R.id.btn_filter_log);
        // The keyword keeps rows 1, 3, 5 and 7 and renumbers them 1 to 4.
        assertEquals("1： " + H + ROWS[0] + "\r\n2： " + H + ROWS[2] + "\r\n3： " + H + ROWS[4] + "\r\n4： " + H + ROWS[6] + "\r\n",
                text(shown));
        assertEquals("4", text(activity.findViewById(R.id.tv_vehicle_statistic_selected_count)));
        app.click(R.id.btn_clear_log);
        // Clearing the keyword and filtering again restores the full list.
        app.click(R.id.btn_filter_log);
        assertEquals(all, text(shown));

        app.click(R.id.btn_clear_vehicle_statistic);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> app.device.commands().contains("bf 00"), 5000);
        List<String> cmds = app.device.commands();
        // Confirming sends "c3 ff" then "bf 00" as the last two commands.
        assertEquals(Arrays.asList("c3 ff", "bf 00"), cmds.subList(cmds.size() - 2, cmds.size()));
        // The shown list and the total are reset after the clear.
        assertEquals("", text(shown));
        assertEquals("0", text(total));

        // Fewer than eight records: the progress still ends at 100% and all of them are shown.
        app.device.setVehicleRecords(Arrays.copyOf(times, 3), new int[]{1, 0, 1});
        app.click(R.id.btn_get_vehicle_count);
        Dialog few = ShadowDialog.getLatestDialog();
        few.findViewById(R.id.btn_get_all_vehical_count).performClick();
        Dialog fewProgress = ShadowDialog.getLatestDialog();
        AppDriver.waitFor(() -> !fewProgress.isShowing(), 10000);
        assertEquals("100%", text(fewProgress.findViewById(R.id.tv_progress)));
        show(few);
        // Only rows 1 to 3 exist now.
        assertEquals(rows(1, 1, 3), text(shown));
        app.close();
    }

    /** The rows from..to of ROWS, numbered from first. */
    private static String rows(int first, int from, int to) {
        // For example, rows(3, 3, 5) gives ROWS[2..4] numbered 3 to 5, while rows(1, 3, 5) gives
        // the same rows numbered 1 to 3. Each line is the number, a full-width colon and a space,
        // H, the row, then CRLF.
        StringBuilder b = new StringBuilder();
        for (int i = from; i <= to; i++)
            b.append(first + i - from).append("： ").append(H).append(ROWS[i - 1]).append("\r\n");
        return b.toString();
    }

    private static void show(Dialog dialog) {
        dialog.findViewById(R.id.btn_show_vehical_count).performClick();
        // The short idle lets the update reach the text views before they are read.
        AppDriver.idle(50);
    }

    /** Opens the time picker from the button and submits 2024-03-10 hour:minute:00. */
    private static void pick(Dialog dialog, int button, int hour, int minute) {
        dialog.findViewById(button).performClick();
        // The picker's fields are found by tag in the latest dialog's view tree; the month is set
        // 1-based, so 3 is March.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String[] tags = {"year", "month", "day", "hour", "minute", "second"};
        int[] values = {2024, 3, 10, hour, minute, 0};
        for (int i = 0; i < 6; i++)
            ((NumberPicker) picker.findViewWithTag(tags[i])).setValue(values[i]);
        // Submitting writes the time to the dialog's date field; 09:30, for example, becomes
        // 2024.03.10.09:30:00.
        picker.findViewWithTag("submit").performClick();
    }

    private static String text(View v) {
        // Casts the view, so every id passed here must belong to a TextView.
        return ((TextView) v).getText().toString();
    }
}
