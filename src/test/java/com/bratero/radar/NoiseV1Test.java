/*
 * Runs the noise page under protocol 1 against the simulated device, with both the driver and the
 * launch set to protocol 1. It uses NoiseTest.query to tap a button and wait out its query window.
 * The back-point query must send "c0 04" and fill a three-column list, and the door query must
 * send "c0 05" and fill a 16 by 8 grid. When the device answers "AT", the door query must show the
 * retry notice.
 */
package com.bratero.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RadarDevice;

/** J10, protocol 1: "c0 04" back points, "c0 05" door noise; "AT" gives the retry notice. */
@RunWith(RobolectricTestRunner.class)
public class NoiseV1Test {
    /**
     * Views for the three columns of one back-point row, in the order of RadarDevice.BACK_POINTS'
     * inner arrays.
     */
    private static final int[] BP_CELLS = {R.id.bp_value_1, R.id.bp_value_2, R.id.bp_value_3};

    @Test
    public void backPointsAndDoorNoise() throws Exception {
        AppDriver app = new AppDriver(1);
        app.launch(1);
        app.connect();

        AlertDialog notice = NoiseTest.query(app, R.id.btn_get_bg_param);
        assertTrue(app.device.commands().contains("c0 04"));
        assertEquals("收到5个噪声值", shadowOf(notice).getMessage());
        ListView points = app.activity.findViewById(R.id.point_noise_list);
        // The list has 63 rows; only the first BACK_POINTS.length rows are compared value by
        // value.
        assertEquals(63, points.getAdapter().getCount());
        for (int i = 0; i < RadarDevice.BACK_POINTS.length; i++)
            for (int c = 0; c < 3; c++) {
                TextView cell = points.getAdapter().getView(i, null, points).findViewById(BP_CELLS[c]);
                assertEquals(String.valueOf(RadarDevice.BACK_POINTS[i][c]), cell.getText().toString());
            }

        notice = NoiseTest.query(app, R.id.btn_get_door_param);
        assertTrue(app.device.commands().contains("c0 05"));
        assertEquals("收到115个噪声值", shadowOf(notice).getMessage());
        ListView door = app.activity.findViewById(R.id.door_noise_list);
        // Value i sits at row i / 8, column i % 8. For example, value 10 is at row 1, column 2.
        assertEquals(16, door.getAdapter().getCount());
        double[] values = RadarDevice.doorNoiseValues();
        for (int i = 0; i < values.length; i++)
            assertEquals(String.valueOf(values[i]), NoiseTest.cell(door, i / 8, i % 8));
        // Index 14 * 8 + 3 = 115 is the first cell past the 115 values the notice reports, so it
        // keeps the 0.0 default.
        assertEquals("0.0", NoiseTest.cell(door, 14, 3));

        app.device.setNoiseAt(true);
        notice = NoiseTest.query(app, R.id.btn_get_door_param);
        assertEquals(app.activity.getString(R.string.label_noise_retry_notice), shadowOf(notice).getMessage());
        app.close();
    }
}
