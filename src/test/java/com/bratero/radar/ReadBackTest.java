package com.bratero.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.Switch;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J5: a read-back that gets no answer ends in the time-out toast and frees the refresh button;
 * the refresh button then sends "c0 01" and the reply lines show in the widgets (protocol 0).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadBackTest {

    @Test
    public void timesOutThenRefreshes() throws Exception {
        AppDriver app = new AppDriver(0);
        MainActivity a = app.launch(0);
        app.device.setSilent(true);
        app.connect();
        String timeout = a.getString(R.string.info_refresh_timeout);
        AppDriver.waitFor(() -> timeout.equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertTrue(a.findViewById(R.id.btn_refresh_config).isEnabled());
        assertEquals("1.0", app.spin(R.id.detection_y));

        int toasts = ShadowToast.shownToastCount();
        app.device.setSilent(false);
        app.click(R.id.btn_refresh_config);
        // the reply shows at once, not after the send thread's 1000 ms pause between commands
        AppDriver.waitFor(() -> app.device.commands().stream().filter("c0 01"::equals).count() == 2, 5000);
        long sent = System.currentTimeMillis();
        AppDriver.waitFor(() -> "3.0".equals(app.spin(R.id.detection_y)), 5000);
        assertTrue(System.currentTimeMillis() - sent < 600);
        AppDriver.waitFor(() -> a.findViewById(R.id.btn_refresh_config).isEnabled(), 15000);
        assertEquals(2, app.device.commands().stream().filter("c0 01"::equals).count());
        assertEquals("0.8", app.spin(R.id.detection_x));
        assertEquals("3.0", app.spin(R.id.detection_y));
        assertEquals("2.0", app.spin(R.id.protect_time));
        assertEquals("4.0", app.spin(R.id.up_rise_time));
        assertEquals("B", app.spin(R.id.rf_table));
        assertTrue(((Switch) a.findViewById(R.id.target_identity)).isChecked());
        assertEquals(1, ((Spinner) a.findViewById(R.id.bar_position)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) a.findViewById(R.id.bar_type)).getSelectedItemPosition());
        assertEquals(toasts, ShadowToast.shownToastCount());
        app.close();
    }

}
