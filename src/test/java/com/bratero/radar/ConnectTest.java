/*
 * Checks connect and disconnect through the connect button with protocol 1. After connecting it
 * checks the button's label and icon, a single true state event, the device's clock set to within
 * five seconds of now, and the settings read back into the settings page's widgets. Tapping again
 * must post false, show the connect label and icon, and leave exactly two log lines, connect then
 * disconnect.
 */
package com.bratero.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import com.bratero.radar.events.DeviceConnectStateChangedEvent;
import com.bratero.radar.ui.setFragment.SettingsFragment;
import com.github.clans.fab.FloatingActionButton;
import com.tao.admin.loglib.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.RadarDevice;

/**
 * J2: the connect button connects to the device address, flips its icon and label, posts the
 * state, sends the clock and reads the settings back (protocol 1, whose read-back lines differ);
 * tapping it again disconnects. Both are logged to the log file.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Each DeviceConnectStateChangedEvent appends its state, so the order of connects and
     * disconnects can be checked.
     */
    private final List<Boolean> states = new ArrayList<>();

    @Subscribe
    public void onState(DeviceConnectStateChangedEvent event) {
        states.add(event.isConnected());
    }

    @Test
    public void connectsReadsBackAndDisconnects() throws Exception {
        AppDriver app = new AppDriver(1);
        MainActivity a = app.launch(1);
        EventBus.getDefault().register(this);
        FloatingActionButton fab = a.findViewById(R.id.fab_action_connect);
        // the settings page's view is made again before the connect: it still gets the events
        a.getSupportFragmentManager().beginTransaction().detach(SettingsFragment.getInstance()).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(SettingsFragment.getInstance()).commitNow();

        app.connect();
        assertTrue(app.nio().isConnected());
        assertEquals(a.getString(R.string.action_disconnect), fab.getLabelText());
        // While connected the button shows the "off" drawable, which offers the disconnect.
        assertEquals(R.drawable.ic_connect_off_24, icon(fab));
        // Exactly one true means the connect posted once and nothing was posted before it.
        assertEquals(List.of(true), states);
        // The first command starting with "c2 " is used only as the failure message when the clock
        // check fails.
        String clock = app.device.commands().stream().filter(c -> c.startsWith("c2 ")).findFirst().get();
        // Now is written as local time and converted to seconds from 1900, the scale the device's
        // clock() uses.
        long now = RadarDevice.secondsFrom1900(new java.text.SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new java.util.Date()));
        // A five-second window absorbs the time between the app sending the value and this line.
        assertTrue(clock, Math.abs(app.device.clock() - now) < 5);

        // the stand-in's settings, shown in the widgets
        assertEquals("1.5", app.spin(R.id.detection_x_left));
        assertEquals("1.5", app.spin(R.id.detection_x_right));
        assertEquals("3.0", app.spin(R.id.detection_y));
        assertEquals("B", app.spin(R.id.rf_table));
        assertEquals(R.id.mode_2, ((RadioGroup) a.findViewById(R.id.work_mode)).getCheckedRadioButtonId());
        assertTrue(((Switch) a.findViewById(R.id.target_identity)).isChecked());
        assertEquals(1, ((Spinner) a.findViewById(R.id.bar_position)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) a.findViewById(R.id.bar_pos_range)).getSelectedItemPosition());

        app.click(R.id.fab_action_connect);
        // The second state event marks the end of the disconnect.
        AppDriver.waitFor(() -> states.size() == 2, 5000);
        assertFalse(states.get(1));
        assertFalse(app.nio().isConnected());
        assertEquals(a.getString(R.string.action_connect), fab.getLabelText());
        assertEquals(R.drawable.ic_connect_on_24, icon(fab));

        List<String> log = new ArrayList<>();
        for (String line : FileUtils.readDevLogLines())
            if (line.contains("I/ConnectToDevicve]") || line.contains("I/DisconnectFromDevicve]"))
                log.add(line);
        // Two entries mean one connect and one disconnect were logged, in that order, with their
        // Chinese messages.
        assertEquals(2, log.size());
        assertTrue(log.get(0), log.get(0).contains("I/ConnectToDevicve]") && log.get(0).contains("连接到设备"));
        assertTrue(log.get(1), log.get(1).contains("I/DisconnectFromDevicve]") && log.get(1).contains("断开设备"));
        app.close();
    }

    /**
     * The drawable is read through the button's getIconDrawable by reflection, and its shadow
     * gives the resource id it was made from.
     */
    private static int icon(FloatingActionButton fab) {
        return shadowOf((android.graphics.drawable.Drawable) ReflectionHelpers.callInstanceMethod(fab, "getIconDrawable"))
                .getCreatedFromResId();
    }

}
