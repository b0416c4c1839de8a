/*
 * Drives the firmware upgrade page of a connected app against a simulated device and checks what
 * the page does in three cases: no file chosen, a valid image sent whole, and a file that is too
 * big, followed by a second good image on the same connection. The test registers itself on the
 * default EventBus so that onProgress can sample the progress bar and the pager's paging flag on
 * every type-0 transfer event. Those samples are checked once the transfer ends. The helpers
 * choose and confirmUpdate stand in for the system file picker and the confirmation dialog.
 */
package com.bratero.radar;

import static com.bratero.radar.AppDriver.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.bratero.radar.events.XmodemInfoChangeEvent;
import com.bratero.radar.service.NioService;
import com.bratero.radar.ui.ScrollableViewPager;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.tao.admin.loglib.FileUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J13: a firmware file chosen on the upgrade page reaches the device over XMODEM; no file, too big, a second one. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    /**
     * Progress bar values sampled in event order, one per type-0 event, so the test can check that
     * the bar never moves backwards.
     */
    private final List<Integer> shown = new ArrayList<>();
    private CircleProgressBar bar;
    private ScrollableViewPager pager;
    private boolean pagedDuring;

    /** Runs after UpgradeFragment's subscriber, during the transfer: what the bar shows, paging. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(XmodemInfoChangeEvent event) {
        // Events of any other type are ignored, so they add no sample and are not checked against
        // paging.
        if (event.getType() != 0) return;
        shown.add(bar.getProgress());
        // The OR keeps any single event that saw paging enabled, so one slip during the transfer
        // fails the later assertFalse.
        pagedDuring |= paging(pager);
    }

    @Test
    public void upgradesAndRefusesNoFileOrTooBig() throws Exception {
        // The simulated device and the app both run protocol 0.
        AppDriver app = new AppDriver(0);
        MainActivity activity = app.launch(0);
        app.connect();
        // The pager and the bar must be set before register, because onProgress reads both of them
        // on the first event.
        pager = activity.findViewById(R.id.view_pager_main);
        pager.setCurrentItem(2);
        AppDriver.idle(100);
        bar = activity.findViewById(R.id.circle_progress_bar);
        EventBus.getDefault().register(this);

        // With no file chosen, the update button only shows the select-a-file toast.
        app.click(R.id.btn_do_firmware_update);
        assertEquals(activity.getString(R.string.info_select_please), ShadowToast.getTextOfLatestToast());

        // 5000 bytes: 39 whole blocks and 8 bytes; the last byte is not the 0x1A padding.
        byte[] image = new byte[5000];
        // A fixed seed gives the same 5000 bytes on every run, so a failure can be repeated.
        new Random(7).nextBytes(image);
        image[image.length - 1] = 0x55;
        File file = File.createTempFile("firmware", ".bin");
        // The temp file is reused later for the second image, so it is only removed when the JVM
        // exits.
        file.deleteOnExit();
        Files.write(file.toPath(), image);
        choose(app, file);
        assertEquals(file.getPath(), ((TextView) activity.findViewById(R.id.label_new_firmware_path)).getText().toString());

        confirmUpdate(app);
        // Both conditions are needed: the device holding a whole image, and the page showing the
        // finish title.
        AppDriver.waitFor(() -> app.device.firmware() != null && title(activity, R.string.label_title_firmware_update_finish), 60000);
        assertArrayEquals(image, app.device.firmware());
        assertEquals(activity.getString(R.string.label_firmware_update_finish_notice),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // More than one sample, each at least the one before, ending at 100. For example, samples
        // 0, 12, 12, 100 pass, and 0, 50, 40, 100 fail.
        assertTrue(shown.size() > 1);
        for (int i = 1; i < shown.size(); i++)
            assertTrue(shown.get(i) >= shown.get(i - 1));
        assertEquals(100, (int) shown.get(shown.size() - 1));
        // Paging stays off for the whole transfer, then comes back and the bar returns to 0 once
        // the transfer finishes.
        assertFalse(pagedDuring);
        assertEquals(0, bar.getProgress());
        assertTrue(paging(pager));
        String[] log = FileUtils.readDevLogLines();
        // The last device log line is the FirmwareUpdate info entry written for this upgrade.
        assertTrue(log[log.length - 1].contains("I/FirmwareUpdate]:"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first transfer's watchdog count runs out (as 110 s later) while the link stays up.
        ReflectionHelpers.setField(NioService.getInstance(), "timerCount", 0);
        // The idle gives the service's timer steps time to run with the count at zero.
        AppDriver.idle(2500);

        File big = File.createTempFile("firmware", ".bin");
        big.deleteOnExit();
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // setLength makes a file of 3000001 bytes without writing them, just over three
            // million, for the size check.
            f.setLength(3000001);
        }
        choose(app, big);
        confirmUpdate(app);
        assertEquals(activity.getString(R.string.info_firmware_error), ShadowToast.getTextOfLatestToast());
        AppDriver.idle(300);
        // Exactly one "c1" across both attempts: the refused file adds none to the device's
        // command list.
        assertEquals(1, Collections.frequency(app.device.commands(), "c1"));
        // The refused file leaves the page usable: buttons on, paging on, no waiting text.
        for (int id : new int[]{R.id.btn_firmware_select, R.id.btn_do_firmware_update, R.id.btn_refresh_ver})
            assertTrue(activity.findViewById(id).isEnabled());
        // Paging must also be back on after the refusal, or the user could not leave the page.
        assertTrue(paging(pager));
        assertNotEquals(activity.getString(R.string.info_wait_response), AppDriver.text(activity, R.id.label_firmware_update_info));

        // A second upgrade in the same connection reaches the device whole.
        byte[] second = Arrays.copyOf(image, 1500);
        Files.write(file.toPath(), second);
        choose(app, file);
        confirmUpdate(app);
        // The shorter wait fits the smaller image.
        AppDriver.waitFor(() -> app.device.firmware() != null && title(activity, R.string.label_title_firmware_update_finish), 30000);
        assertArrayEquals(second, app.device.firmware());
        app.close();
    }

    /**
     * Clicks the select button, takes the pending startActivityForResult intent, checks that it is
     * a GET_CONTENT request, and answers it with RESULT_OK and the file's URI. The idle lets the
     * page handle the result and show the path.
     */
    private static void choose(AppDriver app, File file) {
        app.click(R.id.btn_firmware_select);
        Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppDriver.idle(50);
    }

    /**
     * Clicks the update button, presses the positive button of the dialog it opens, then idles the
     * main looper so that work posted by the confirmation runs before the caller's next assertion.
     */
    private static void confirmUpdate(AppDriver app) {
        app.click(R.id.btn_do_firmware_update);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * Reads the pager's private isPagingEnabled field by reflection.
     */
    private static boolean paging(ScrollableViewPager pager) {
        return ReflectionHelpers.getField(pager, "isPagingEnabled");
    }
}
