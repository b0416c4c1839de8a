package com.bratero.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.widget.TextView;

import com.tao.admin.loglib.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.WebServer;

/**
 * J11, protocol 0: static, dynamic and environment study through StudyDialog, each started and
 * finished with its button: the study command, "aa 00", "bf 00", the saved text, the log entries
 * and the server records; a failed save shows the failure text and reopens the study.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {

    static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Opens a study with its page button and starts it; returns the dialog. */
    static AlertDialog start(AppDriver app, int button, String title, String cmd) {
        app.click(button);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, text(d, R.id.dialog_study_title));
        int n = app.device.commands().size();
        d.findViewById(R.id.btn_confirm_study).performClick();
        AppDriver.waitFor(() -> app.device.commands().size() > n, 30000);
        assertEquals(cmd, app.device.commands().get(n));
        return d;
    }

    /** Waits for the save result text, then for the page's 7 s save fallback to pass. */
    static void awaitResult(AlertDialog d, String hint) {
        long end = SystemClock.uptimeMillis() + 7200;
        AppDriver.waitFor(() -> text(d, R.id.study_hint).equals(hint), 60000);
        AppDriver.waitFor(() -> SystemClock.uptimeMillis() > end, 60000);
    }

    static List<String> operations(AppDriver app) {
        List<String> ops = new ArrayList<>();
        for (WebServer.Record r : app.server.getRecords())
            ops.add(r.operation);
        Collections.sort(ops);// the posts run in parallel: their order may change
        return ops;
    }

    static long logLines(String text) {
        return Arrays.stream(FileUtils.readDevLogLines()).filter(l -> l.contains(text)).count();
    }

    private void study(AppDriver app, int button, int title, String cmd) {
        AlertDialog d = start(app, button, app.activity.getString(title), cmd);
        int n = app.device.commands().size();
        d.findViewById(R.id.btn_confirm_study).performClick();// finish
        awaitResult(d, app.activity.getString(R.string.label_study_saved));
        List<String> cmds = app.device.commands();
        assertEquals(Arrays.asList("aa 00", "bf 00"), cmds.subList(n, cmds.size()));
        d.findViewById(R.id.btn_confirm_study).performClick();// close
        AppDriver.idle(100);
        assertFalse(d.isShowing());
    }

    @Test
    public void studies() throws Exception {
        AppDriver app = new AppDriver(0);
        app.launch(0);
        app.connect();

        study(app, R.id.btn_static_study, R.string.title_static_study, "aa 02");
        study(app, R.id.btn_dynamic_study, R.string.title_dynamic_study, "aa 03");
        study(app, R.id.btn_env_study, R.string.title_env_study, "aa 01");
        assertEquals(1, logLines("直杆学习"));
        assertEquals(1, logLines("栅栏杆学习"));
        assertEquals(1, logLines("环境背景学习"));
        assertEquals(3, logLines("学习结束"));
        List<String> expected = Arrays.asList("BackToWork", "BackToWork", "BackToWork", "DynamicStudy",
                "EnvironmentStudy", "StaticStudy");
        AppDriver.waitFor(() -> operations(app).size() >= expected.size(), 30000);
        assertEquals(expected, operations(app));

        // The device does not save: the failure text, and closing it opens the same study again.
        app.device.setFailSave(true);
        AlertDialog d = start(app, R.id.btn_static_study, app.activity.getString(R.string.title_static_study), "aa 02");
        d.findViewById(R.id.btn_confirm_study).performClick();
        awaitResult(d, app.activity.getString(R.string.label_study_saved_failure));
        d.findViewById(R.id.btn_confirm_study).performClick();
        AppDriver.idle(100);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(d, again);
        assertFalse(d.isShowing());
        assertEquals(app.activity.getString(R.string.title_static_study), text(again, R.id.dialog_study_title));
        app.close();
    }
}
