/*
 * Walks the first-connection info dialog with protocol 0: after connecting, the dialog opens,
 * fills the address from the device's location, rejects a bad address, fills it from the province
 * picker, rejects an empty detail, then stores "address detail[type]" under the Wi-Fi MAC and logs
 * it. A second connection opens no new dialog, and the environment study button speaks its prompt
 * through TextToSpeech.
 */
package com.bratero.radar;

import static com.bratero.radar.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratero.radar.utils.Prefs;
import com.bratero.radar.utils.Utils;
import com.tao.admin.loglib.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * J3, protocol 0: the first connection opens InfoDialog; get location, the picker, the field
 * check, confirm; the stored "addr[type]" with its log entry, no dialog on the next connection,
 * and the environment study finding the type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceInfoTest.HostGeocoder.class)
public class DeviceInfoTest {
    /** The host's geocoder: Robolectric's keeps its results per instance, GetLocationInfo makes its own. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Static, so every Geocoder the app creates returns the same prepared addresses.
         */
        static final List<Address> results = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Coordinates and the limit are ignored; the test decides the answer.
            return results;
        }
    }

    @Test
    public void firstConnectionAsksForLocationAndType() throws Exception {
        AppDriver app = new AppDriver(0);
        MainActivity activity = app.launch(0);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(23.13);
        here.setLongitude(113.26);
        // The current time makes this the newest fix, so GetLocationInfo picks it.
        here.setTime(System.currentTimeMillis());
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address city = new Address(Locale.CHINA);
        city.setLocality("广州市");
        HostGeocoder.results.add(city);

        app.connect();
        Dialog info = shown(R.id.dialog_info_title);
        assertTrue(info.isShowing());
        assertEquals(activity.getString(R.string.title_confirm_info), text(info, R.id.dialog_info_title));
        TextView addr = info.findViewById(R.id.dialog_dev_addr);
        TextView detail = info.findViewById(R.id.dialog_dev_addr_detail);
        // Getting the location puts the geocoded locality, 广州市, into the address field.
        tap(info, R.id.btn_location_get);
        assertEquals("广州市", addr.getText().toString());

        String error = activity.getString(R.string.info_loc_error);
        // A one-character address is rejected on confirm: the field is replaced by the error text
        // and nothing is stored.
        addr.setText("广");
        tap(info, R.id.btn_confirm_info);
        assertEquals(error, addr.getText().toString());

        // The first tap asks for the list (parsed on a worker thread), a later one opens the picker.
        AppDriver.waitFor(() -> {
            tap(info, R.id.btn_location_select);
            return shown("options1") != null;
        }, 10000);
        Dialog picker = shown("options1");
        // Province index 1, city 0 and area 2 of the bundled list, joined with commas by the
        // picker.
        int[] choice = {1, 0, 2};
        for (int i = 0; i < 3; i++) {
            ListView list = picker.getWindow().getDecorView().findViewWithTag("options" + (i + 1));
            list.performItemClick(null, choice[i], 0);
        }
        picker.getWindow().getDecorView().findViewWithTag("submit").performClick();
        AppDriver.idle(50);
        assertEquals("浙江省,杭州市,滨江区", addr.getText().toString());

        // With the detail still empty, confirm writes the error into the detail field and stores
        // nothing.
        tap(info, R.id.btn_confirm_info);
        assertEquals(error, detail.getText().toString());
        Prefs prefs = Prefs.getInstance(activity);
        assertTrue(prefs.getDevLocMap().isEmpty());

        detail.setText("东门");
        ((Spinner) info.findViewById(R.id.dialog_dev_type)).setSelection(1);
        tap(info, R.id.btn_confirm_info);
        assertFalse(info.isShowing());
        String dev = Utils.getConnectedWifiMacAddress(activity);
        // The value is the address, a space, the detail and the type in brackets, keyed by the
        // connected Wi-Fi MAC.
        assertEquals("浙江省,杭州市,滨江区 东门[栅栏杆]", prefs.getDevLocMap().get(dev));
        String[] log = FileUtils.readDevLogLines();
        assertTrue(log[log.length - 1].contains("更新设备地点与类型"));

        app.click(R.id.fab_action_connect);
        AppDriver.waitFor(() -> !app.nio().isConnected(), 10000);
        app.connect();
        // The latest dialog holding the title is still the first one, so the stored entry stopped
        // the dialog from opening again.
        assertSame(info, shown(R.id.dialog_info_title));

        app.click(R.id.btn_env_study);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The init callback is invoked by hand, since the shadow does not call it; only then is
        // the prompt spoken.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("确保雷达十米内无行人或车辆。", tts.getLastSpokenText());
        app.close();
    }

    /** The last dialog shown holding the view of this id or tag: others (the summary) may open too. */
    static Dialog shown(Object key) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View root = d.getWindow().getDecorView();
            if ((key instanceof Integer ? root.findViewById((Integer) key) : root.findViewWithTag(key)) != null) {
                found = d;
            }
        }
        return found;
    }

    /**
     * The short idle lets the main looper run what the click posted.
     */
    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        AppDriver.idle(50);
    }

}
