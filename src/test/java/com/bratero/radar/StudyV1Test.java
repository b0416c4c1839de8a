/*
 * Runs the two protocol-1 studies one after the other through StudyTest's shared helpers, then
 * checks their totals in the device log and among the server records. Each study returns only
 * after the page's 7 s save fallback has passed, so the next study starts after it.
 */
package com.bratero.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J11, protocol 1: door and point study through StudyDialogV1: the study command, the countdown,
 * then "aa 00", "bf 00" and the saved text; the log entries and the server records.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyV1Test {

    private void study(AppDriver app, int button, String title, String cmd) {
        AlertDialog d = StudyTest.start(app, button, title, cmd);
        int n = app.device.commands().size();
        assertFalse(d.findViewById(R.id.btn_confirm_study).isEnabled());// the countdown ends it
        String saved = app.activity.getString(R.string.label_study_saved);
        // There is no finish click here, unlike protocol 0: the countdown sends the end commands
        // itself, and the test only waits up to 60 s for the saved text.
        AppDriver.waitFor(() -> StudyTest.text(d, R.id.study_hint).equals(saved), 60000);
        List<String> cmds = app.device.commands();
        assertEquals(Arrays.asList("aa 00", "bf 00"), cmds.subList(n, cmds.size()));
        d.findViewById(R.id.btn_confirm_study).performClick();
        AppDriver.idle(100);
        assertFalse(d.isShowing());
        long end = SystemClock.uptimeMillis() + 7200;// the page's 7 s save fallback
        AppDriver.waitFor(() -> SystemClock.uptimeMillis() > end, 60000);
    }

    @Test
    public void doorAndPointStudies() throws Exception {
        AppDriver app = new AppDriver(1);
        app.launch(1);
        app.connect();

        study(app, R.id.btn_static_study, "门限方式学习", "aa 02");
        // The dynamic button sends "aa 01" under this protocol, not the "aa 03" it sends under
        // protocol 0.
        study(app, R.id.btn_dynamic_study, "点方式学习", "aa 01");
        assertEquals(1, StudyTest.logLines("环境学习(门限方式)"));
        assertEquals(1, StudyTest.logLines("环境学习(点方式)"));
        assertEquals(2, StudyTest.logLines("学习结束"));
        // Kept in sorted order because StudyTest.operations sorts the records, so the order in
        // which the parallel posts finish does not matter.
        List<String> expected = Arrays.asList("BackToWork", "BackToWork", "DoorStudy", "PointStudy");
        AppDriver.waitFor(() -> StudyTest.operations(app).size() >= expected.size(), 30000);
        assertEquals(expected, StudyTest.operations(app));
        app.close();
    }
}
