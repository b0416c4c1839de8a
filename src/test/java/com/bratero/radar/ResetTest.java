/*
 * Runs the reset flow through the UI and the simulated device. Before connecting, the reset button
 * only asks the user to connect. After connecting, the test saves a changed protect time so that a
 * later read-back can show it reverted to the default. The reset's ConfirmDialog must send only
 * "bf ff" and log ResetDevice, and it must leave the EventBus once closed. A RESET dialog is also
 * created directly, right after another ConfirmDialog, to check that it sends its own command.
 */
package com.bratero.radar;

import static com.bratero.radar.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;

import com.bratero.radar.dialog.ConfirmDialog;
import com.bratero.radar.ui.view.SpinView;
import com.tao.admin.loglib.FileUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J8: reset asks through ConfirmDialog, sends "bf ff" alone (no "bf 00"), shows the reboot notice
 * and logs ResetDevice; the read-back then shows the device's defaults. Unconnected, it asks to
 * connect first.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetTest {
    @Test
    public void resetsToDefaults() throws Exception {
        AppDriver app = new AppDriver(0);
        MainActivity a = app.launch(0);
        // Not connected yet, so the reset button only shows the connect-first toast.
        app.click(R.id.btn_reset);
        assertEquals(a.getString(R.string.info_connect_please), ShadowToast.getTextOfLatestToast());

        app.connect();
        // settle waits for the connect read-back to finish before the settings are changed.
        app.settle();
        // a saved setting first: protect time 2.0 -> 3.0
        a.findViewById(R.id.protect_time).findViewById(R.id.btnIncrease)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // One press of + with a 100 ms idle gives exactly one step.
        AppDriver.idle(100);
        // The second click on the same confirm button closes the saved dialog.
        confirm(a, R.id.btn_protect_time_save, R.string.info_config_save_succss).findViewById(R.id.btn_confirm_save).performClick();
        assertProtectTime("3.0", a);

        // Commands already sent are counted so that only those sent by the reset are compared
        // below.
        int sent = app.device.commands().size();
        Dialog d = confirm(a, R.id.btn_reset, R.string.label_confirm_reboot_notice);
        assertEquals(a.getString(R.string.label_title_confirm_reset), text(d, R.id.dialog_confirm_title));
        AppDriver.waitFor(() -> Arrays.stream(FileUtils.readDevLogLines())
                .anyMatch(l -> l.contains("I/ResetDevice]") && l.endsWith("重置设备;;")), 10000);
        List<String> c = app.device.commands();
        // Only "bf ff" follows, with no "bf 00" save after it.
        assertEquals(Arrays.asList("bf ff"), c.subList(sent, c.size()));
        d.findViewById(R.id.btn_confirm_save).performClick();
        assertFalse(d.isShowing());
        // Closing the dialog must also unregister it from the EventBus.
        assertFalse(subscribed(d, R.id.btn_confirm_save));

        app.click(R.id.btn_refresh_config);
        app.settle();
        // The read-back after the reset shows the device's default of 2.0, not the saved 3.0.
        assertProtectTime("2.0", a);

        // the RESET action sends its own command, not the one of the dialog before it
        app.click(R.id.btn_protect_time_save);
        // Cancelling leaves a ConfirmDialog with the protect-time command just before the RESET
        // one is built.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_cancel).performClick();
        sent = app.device.commands().size();
        // The dialog is built directly with type RESET and command "bf ff".
        ConfirmDialog.create(a, a.getString(R.string.label_title_confirm_reset),
                a.getString(R.string.label_confirm_reset_notice), "defaultUser", ConfirmDialog.RESET, "bf ff", "");
        Dialog r = ShadowDialog.getLatestDialog();
        r.findViewById(R.id.btn_confirm_save).performClick();
        AppDriver.waitFor(() -> text(r, R.id.dialog_confirm_info).equals(a.getString(R.string.label_confirm_reboot_notice)), 5000);
        c = app.device.commands();
        assertEquals(Arrays.asList("bf ff"), c.subList(sent, c.size()));
        app.close();
    }

    /** Taps the button, confirms in its ConfirmDialog and waits for the answer text. */
    private static Dialog confirm(MainActivity a, int button, int answer) {
        a.findViewById(button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_confirm_save).performClick();
        AppDriver.waitFor(() -> text(d, R.id.dialog_confirm_info).equals(a.getString(answer)), 5000);
        return d;
    }

    private static void assertProtectTime(String value, MainActivity a) {
        assertEquals(value, ((SpinView) a.findViewById(R.id.protect_time)).getText());
    }

    /** Whether the dialog object behind the button's click listener is still on the bus. */
    static boolean subscribed(Dialog d, int button) throws Exception {
        Object l = shadowOf(d.<View>findViewById(button)).getOnClickListener();
        Field f = l.getClass().getDeclaredField("this$0");
        f.setAccessible(true);
        return EventBus.getDefault().isRegistered(f.get(l));
    }


}
