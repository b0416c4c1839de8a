package com.bratero.radar;

import static com.bratero.radar.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.bratero.radar.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J9: the version, car count, SN and board SN buttons send their queries and show the answers in
 * their labels. J12: the show_data switch sets the Prefs flag, and while it is on every raw reply
 * is shown as a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceQueryTest {

    @Test
    public void queriesAndRawData() throws Exception {
        AppDriver app = new AppDriver(0);
        MainActivity a = app.launch(0);
        app.connect();

        query(app, R.id.btn_get_firm_ver, "c0 00", 1, R.id.label_firm_ver, "V2.1.6");
        query(app, R.id.btn_get_car_count, "b9 00", 1, R.id.label_car_count, "4");
        query(app, R.id.btn_get_sn_board, "c0 08", 1, R.id.label_sn_board, "PCB7731-0042");
        assertEquals("BR20190618A012", text(a, R.id.label_sn));
        query(app, R.id.btn_get_sn, "c0 08", 2, R.id.label_sn, "BR20190618A012");

        Prefs prefs = Prefs.getInstance(RadarApp.AppContext);
        app.click(R.id.show_data);
        assertTrue(prefs.getShowConfigData());
        app.click(R.id.btn_get_firm_ver);
        AppDriver.waitFor(() -> "BrateRo:V2.1.6\r\n".equals(ShadowToast.getTextOfLatestToast()), 10000);

        app.click(R.id.show_data);
        assertFalse(prefs.getShowConfigData());
        int toasts = ShadowToast.shownToastCount();
        query(app, R.id.btn_get_car_count, "b9 00", 2, R.id.label_car_count, "4");
        AppDriver.idle(500);
        assertEquals(toasts, ShadowToast.shownToastCount());
        app.close();
    }

    /** Taps the button and waits until the device has had the command n times and the label shows. */
    private static void query(AppDriver app, int button, String cmd, int n, int label, String shown) {
        app.click(button);
        AppDriver.waitFor(() -> app.device.commands().stream().filter(cmd::equals).count() == n
                && shown.equals(text(app.activity, label)), 10000);
    }

}
