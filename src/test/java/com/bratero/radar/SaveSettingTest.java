package com.bratero.radar;

import static com.bratero.radar.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.bratero.radar.ui.view.SpinView;
import com.tao.admin.loglib.FileUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J6, protocol 0: a save button asks through ConfirmDialog, sends its command and "bf 00", shows
 * the saved text and logs SaveConfig; the read-back shows the device's value. Bar type: straight
 * sends "bf 01"; fence starts the environment study and then the dynamic study (last: a study
 * posts a failed save 7 s on, which would make a ConfirmDialog then at work send again). A held
 * SpinView button steps about every 100 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveSettingTest {
    private AppDriver app;
    private MainActivity a;

    @Test
    public void savesOneSetting() throws Exception {
        app = new AppDriver(0);
        a = app.launch(0);
        app.connect();
        app.settle();
        assertEquals("2.0", app.spin(R.id.protect_time));

        step(R.id.protect_time);
        assertEquals("3.0", app.spin(R.id.protect_time));
        app.click(R.id.btn_protect_time_save);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("落杆时间为 3s?", text(d, R.id.dialog_confirm_info));
        d.findViewById(R.id.btn_confirm_save).performClick();
        AppDriver.waitFor(() -> text(d, R.id.dialog_confirm_info).equals(a.getString(R.string.info_config_save_succss)), 5000);
        assertEquals(Arrays.asList("ac 1e", "bf 00"), app.last(2));
        AppDriver.waitFor(() -> Arrays.stream(FileUtils.readDevLogLines())
                .anyMatch(l -> l.contains("I/SaveConfig]") && l.endsWith("保存设置;落杆时间3s")), 10000);
        d.findViewById(R.id.btn_confirm_save).performClick();
        assertFalse(d.isShowing());
        step(R.id.protect_time); // not saved: the read-back shows the saved 3.0 again
        refresh();
        assertEquals("3.0", app.spin(R.id.protect_time));

        // straight: "bf 01" through ConfirmDialog
        app.select(R.id.bar_type, 0);
        app.click(R.id.btn_bar_type_save);
        Dialog s = ShadowDialog.getLatestDialog();
        s.findViewById(R.id.btn_confirm_save).performClick();
        AppDriver.waitFor(() -> text(s, R.id.dialog_confirm_info).equals(a.getString(R.string.info_config_save_succss)), 5000);
        assertEquals(Arrays.asList("bf 01", "bf 00"), app.last(2));
        s.findViewById(R.id.btn_confirm_save).performClick();

        // fence: no command, the environment study and then the dynamic study
        int sent = app.device.commands().size();
        app.select(R.id.bar_type, 1);
        app.click(R.id.btn_bar_type_save);
        assertEquals(sent, app.device.commands().size());
        study(a.getString(R.string.title_env_study), "aa 01");
        study(a.getString(R.string.title_dynamic_study), "aa 03");
        refresh();
        assertTrue(app.device.configText().contains("BrakeBar"));
        assertEquals(1, ((Spinner) a.findViewById(R.id.bar_type)).getSelectedItemPosition());

        // + held with the field focused steps about every 100 ms; let go and pressed again
        // within those 100 ms, it still steps at that pace
        a.findViewById(R.id.detection_x_left).findViewById(R.id.etAmount).requestFocus();
        for (int press = 1; press <= 2; press++) {
            float start = Float.parseFloat(app.spin(R.id.detection_x_left));
            long t0 = System.currentTimeMillis();
            touch(R.id.detection_x_left, MotionEvent.ACTION_DOWN);
            if (press == 2) {
                AppDriver.idle(20);
                touch(R.id.detection_x_left, MotionEvent.ACTION_UP);
                AppDriver.idle(20);
                touch(R.id.detection_x_left, MotionEvent.ACTION_DOWN);
            }
            AppDriver.idle(1000);
            touch(R.id.detection_x_left, MotionEvent.ACTION_UP);
            long held = System.currentTimeMillis() - t0;
            AppDriver.idle(300);
            long steps = Math.round((Float.parseFloat(app.spin(R.id.detection_x_left)) - start) * 10);
            assertTrue(steps + " steps in " + held + " ms", steps >= 5 && steps <= held / 100 + 2);
        }

        app.close();
    }

    /** Runs the study dialog that is open: start (its command), finish ("aa 00", "bf 00"), close. */
    private void study(String title, String cmd) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(title, text(d, R.id.dialog_study_title));
        View btn = d.findViewById(R.id.btn_confirm_study);
        btn.performClick();
        AppDriver.waitFor(() -> app.device.commands().contains(cmd), 3000);
        btn.performClick();
        AppDriver.waitFor(() -> text(d, R.id.study_hint).equals(a.getString(R.string.label_study_saved)), 5000);
        assertEquals(Arrays.asList(cmd, "aa 00", "bf 00"), app.last(3));
        btn.performClick();
        AppDriver.idle(100);
    }

    private void refresh() {
        app.click(R.id.btn_refresh_config);
        app.settle();
    }


    /** A tap on the SpinView's + button. */
    private void step(int spin) {
        a.findViewById(spin).findViewById(R.id.btnIncrease)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppDriver.idle(100);
    }

    private void touch(int spin, int action) {
        a.findViewById(spin).findViewById(R.id.btnIncrease)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }


}
