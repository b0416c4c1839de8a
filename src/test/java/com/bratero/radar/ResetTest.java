package com.bratero.radar;

import static com.bratero.radar.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.MotionEvent;

import com.bratero.radar.ui.view.SpinView;
import com.tao.admin.loglib.FileUtils;

import java.util.Arrays;
import java.util.List;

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
        app.click(R.id.btn_reset);
        assertEquals(a.getString(R.string.info_connect_please), ShadowToast.getTextOfLatestToast());

        app.connect();
        app.settle();
        // a saved setting first: protect time 2.0 -> 3.0
        a.findViewById(R.id.protect_time).findViewById(R.id.btnIncrease)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppDriver.idle(100);
        confirm(a, R.id.btn_protect_time_save, R.string.info_config_save_succss).findViewById(R.id.btn_confirm_save).performClick();
        assertProtectTime("3.0", a);

        int sent = app.device.commands().size();
        Dialog d = confirm(a, R.id.btn_reset, R.string.label_confirm_reboot_notice);
        assertEquals(a.getString(R.string.label_title_confirm_reset), text(d, R.id.dialog_confirm_title));
        AppDriver.waitFor(() -> Arrays.stream(FileUtils.readDevLogLines())
                .anyMatch(l -> l.contains("I/ResetDevice]") && l.endsWith("重置设备;;")), 10000);
        List<String> c = app.device.commands();
        assertEquals(Arrays.asList("bf ff"), c.subList(sent, c.size()));
        d.findViewById(R.id.btn_confirm_save).performClick();
        assertFalse(d.isShowing());

        app.click(R.id.btn_refresh_config);
        app.settle();
        assertProtectTime("2.0", a);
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


}
