/*
 * Checks the upgrade page when the device cancels a firmware transfer. A 3000-byte file is picked
 * through a faked activity result, the update is confirmed, and the test waits for the error
 * dialog. Then the dialog and the page label show the cancel message, the device stored no
 * firmware, progress stopped at 50 and reset to 0, the buttons and paging work again, and a
 * version query succeeds.
 */
package com.bratero.radar;

import static com.bratero.radar.AppDriver.title;
import static com.bratero.radar.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.bratero.radar.events.XmodemInfoChangeEvent;
import com.bratero.radar.ui.ScrollableViewPager;
import com.dinuscxj.progressbar.CircleProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** J13: the device cancels the transfer (CAN); the page shows the error and can be used again. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareCancelTest {
    /**
     * The bar's progress at each progress event, read on the main thread after the page updated
     * it.
     */
    private final List<Integer> shown = new ArrayList<>();
    private CircleProgressBar bar;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(XmodemInfoChangeEvent event) {
        // Only type 0 events are recorded; others, such as the one sent when the file is picked,
        // are skipped.
        if (event.getType() == 0) shown.add(bar.getProgress());
    }

    @Test
    public void cancelShowsErrorAndFreesThePage() throws Exception {
        AppDriver app = new AppDriver(0);
        MainActivity activity = app.launch(0);
        // The device is told to cancel before connecting, so the whole transfer meets the cancel.
        app.device.setCancelFirmware(true);
        app.connect();
        ScrollableViewPager pager = activity.findViewById(R.id.view_pager_main);
        // Page 2 is the upgrade page, so its bar and buttons are the ones found below.
        pager.setCurrentItem(2);
        AppDriver.idle(100);
        bar = activity.findViewById(R.id.circle_progress_bar);
        // Registered after the bar is found, since onProgress reads it.
        EventBus.getDefault().register(this);

        // 3000 bytes, 2 KiB for the progress: the device cancels after the first KiB, at 50%.
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        byte[] image = new byte[3000];
        Arrays.fill(image, (byte) 0x5A);
        Files.write(file.toPath(), image);
        app.click(R.id.btn_firmware_select);
        // The picker's intent is taken and answered with the temp file, which runs MainActivity's
        // result handler and sets FIRMWARE_PATH.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        app.click(R.id.btn_do_firmware_update);
        // The update starts only after the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A long limit, as the transfer and the cancel run in real time.
        AppDriver.waitFor(() -> title(activity, R.string.label_title_firmware_update_error), 60000);

        String cancel = activity.getString(R.string.xmodem_error_cancel);
        assertEquals(cancel, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(cancel, text(activity, R.id.label_firmware_update_info));
        // Null means the device kept no firmware image from the cancelled transfer.
        assertNull(app.device.firmware());
        // The last progress seen is 50, one KiB of the two counted, so progress stopped at the
        // cancel.
        assertEquals(50, (int) shown.get(shown.size() - 1));
        assertEquals(0, bar.getProgress());
        for (int id : new int[]{R.id.btn_firmware_select, R.id.btn_do_firmware_update, R.id.btn_refresh_ver})
            assertTrue(activity.findViewById(id).isEnabled());
        // Paging is read from the pager's private field, proving the page let the user swipe
        // again.
        assertTrue((boolean) ReflectionHelpers.getField(pager, "isPagingEnabled"));

        // The device's second CAN reaches the settings handler as text; the page still works.
        AppDriver.idle(500);
        // The stray cancel reply is not taken as a version, so the label stays empty.
        assertEquals("", text(activity, R.id.label_current_ver));
        app.click(R.id.btn_refresh_ver);
        // A fresh query must still fill the label, so the connection survived the cancel.
        AppDriver.waitFor(() -> text(activity, R.id.label_current_ver).equals("V2.1.6"), 10000);
        assertTrue(app.device.commands().contains("c0 00"));
        app.close();
    }


}
