package com.bratero.radar;

import static com.bratero.radar.AppDriver.text;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.tao.admin.loglib.FileUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J6, protocol 1: the left width ("a7 01 <tenths>") and the bar position ("b1 <side> <cm>") are
 * saved and read back ("SetLeftRange", "BrakeShift"); a save the device does not confirm is
 * sent three times, then shows the failed text and logs nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveSettingV1Test {
    private AppDriver app;
    private MainActivity a;

    @Test
    public void savesOneSettingAndRetriesOnFailure() throws Exception {
        app = new AppDriver(1);
        a = app.launch(1);
        app.connect();
        app.settle();
        assertEquals("1.5", app.spin(R.id.detection_x_left));

        // a press on + (it repeats while held)
        View plus = a.findViewById(R.id.detection_x_left).findViewById(R.id.btnIncrease);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppDriver.waitFor(() -> !app.spin(R.id.detection_x_left).equals("1.5"), 3000);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppDriver.idle(300);
        String left = app.spin(R.id.detection_x_left);
        String tenths = left.replace(".", "");
        save(R.id.btn_detection_x_left_save, "设置左侧横向距离为 " + left + "m?", "a7 01 " + tenths, R.string.info_config_save_succss);
        AppDriver.waitFor(() -> saveLog().stream().anyMatch(l -> l.endsWith("保存设置;左侧横向宽度" + left + "m")), 10000);

        app.select(R.id.bar_position, 0);
        app.select(R.id.bar_pos_range, 5);
        save(R.id.btn_bar_position_save, "设置栏杆方位左偏?", "b1 01 50", R.string.info_config_save_succss);
        app.select(R.id.bar_pos_range, 2); // not saved
        app.click(R.id.btn_refresh_config);
        app.settle();
        assertEquals(left, app.spin(R.id.detection_x_left));
        assertEquals(0, ((Spinner) a.findViewById(R.id.bar_position)).getSelectedItemPosition());
        assertEquals(5, ((Spinner) a.findViewById(R.id.bar_pos_range)).getSelectedItemPosition());

        // the device answers "UpDataFlashErr": three tries, then the failed text
        app.device.setFailSave(true);
        int logged = saveLog().size();
        int sent = app.device.commands().size();
        save(R.id.btn_bar_position_save, "设置栏杆方位左偏?", "b1 01 50", R.string.info_config_save_failure);
        List<String> c = app.device.commands();
        assertEquals(Arrays.asList("b1 01 50", "bf 00", "b1 01 50", "bf 00", "b1 01 50", "bf 00"), c.subList(sent, c.size()));
        assertEquals(logged, saveLog().size());
        app.close();
    }

    /** Taps a save button, checks the question, confirms and waits for the dialog's answer. */
    private void save(int button, String question, String cmd, int answer) {
        app.click(button);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(question, text(d, R.id.dialog_confirm_info));
        d.findViewById(R.id.btn_confirm_save).performClick();
        AppDriver.waitFor(() -> text(d, R.id.dialog_confirm_info).equals(a.getString(answer)), 40000);
        boolean saved = answer == R.string.info_config_save_succss;
        if (saved)
            assertEquals(Arrays.asList(cmd, "bf 00"), app.last(2));
        // after a failure OK would send again
        d.findViewById(saved ? R.id.btn_confirm_save : R.id.btn_confirm_cancel).performClick();
    }

    private static List<String> saveLog() {
        return Arrays.stream(FileUtils.readDevLogLines()).filter(l -> l.contains("I/SaveConfig]")).collect(Collectors.toList());
    }





}
