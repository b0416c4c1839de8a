package com.bratero.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.bratero.radar.data.Target;
import com.bratero.radar.events.FindTargetsEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * J4: start sends "a9 04" and the decoded targets reach the plot and the list; pause freezes what
 * they show while targets keep coming and when they stop; views taken off the page leave EventBus
 * and take it up again when put back; stop clears them and sends "a9 00".
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final List<List<Target>> events = new ArrayList<>();

    @Subscribe
    public void onTargets(FindTargetsEvent event) {
        events.add(event.getTargets());
    }

    @Test
    public void startPauseStop() throws Exception {
        AppDriver app = new AppDriver(0);
        MainActivity a = app.launch(0);
        app.connect();
        EventBus.getDefault().register(this);

        app.click(R.id.btn_scan_start);
        AppDriver.waitFor(() -> list(a, R.id.scale_view, "pointList").size() == 2
                && list(a, R.id.scale_text_view, "pointList").size() == 2, 5000);
        assertTrue(app.device.commands().contains("a9 04"));
        for (int id : new int[]{R.id.scale_view, R.id.scale_text_view}) {
            List<Target> shown = list(a, id, "pointList");
            assertEquals(6.0, shown.get(1).y, 1e-6); // the crossing target, as the stand-in sends it
            assertTrue(shown.get(0).amp >= 60 && shown.get(1).amp >= 45);
        }

        a.findViewById(R.id.btn_scan_pause).performClick();
        List<Target> frozen = list(a, R.id.scale_text_view, "frozenList");
        double y = frozen.get(0).y;
        int seen = events.size();
        AppDriver.waitFor(() -> events.size() >= seen + 3, 5000);
        for (int id : new int[]{R.id.scale_view, R.id.scale_text_view}) {
            assertEquals(y, list(a, id, "frozenList").get(0).y, 1e-6);
            assertNotSame(list(a, id, "frozenList"), list(a, id, "pointList"));
        }

        // the views taken off the page and put back leave EventBus and then take it up again
        View plot = a.findViewById(R.id.scale_view);
        View text = a.findViewById(R.id.scale_text_view);
        ViewGroup page = (ViewGroup) plot.getParent();
        page.removeView(plot);
        page.removeView(text);
        assertFalse(EventBus.getDefault().isRegistered(plot) || EventBus.getDefault().isRegistered(text));
        page.addView(plot);
        page.addView(text);
        assertTrue(EventBus.getDefault().isRegistered(plot) && EventBus.getDefault().isRegistered(text));

        // paused when no more targets come: the live lists clear, the paused list stays
        app.device.setSilent(true);
        AppDriver.idle(400);
        a.findViewById(R.id.btn_scan_pause).performClick();
        AppDriver.idle(4000);
        assertEquals(2, list(a, R.id.scale_text_view, "frozenList").size());
        assertTrue(list(a, R.id.scale_view, "pointList").isEmpty() && list(a, R.id.scale_text_view, "pointList").isEmpty());
        app.device.setSilent(false);

        a.findViewById(R.id.btn_scan_stop).performClick();
        for (int id : new int[]{R.id.scale_view, R.id.scale_text_view}) {
            assertTrue(list(a, id, "pointList").isEmpty() && list(a, id, "frozenList").isEmpty());
        }
        AppDriver.waitFor(() -> app.device.commands().stream().filter("a9 00"::equals).count() == 4, 5000);
        int stopped = events.size();
        AppDriver.idle(1000);
        assertEquals(stopped, events.size());
        app.close();
    }

    private static List<Target> list(MainActivity a, int id, String field) {
        return ReflectionHelpers.getField(a.findViewById(id), field);
    }
}
