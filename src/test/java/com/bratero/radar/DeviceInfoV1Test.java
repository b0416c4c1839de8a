/*
 * Checks the info dialog with protocol 1: the type row is hidden, yet confirming with an address
 * and a detail still stores a type.
 */
package com.bratero.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;

import com.bratero.radar.utils.Prefs;
import com.bratero.radar.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3, protocol 1: InfoDialog hides the type row, and confirm still stores the spinner's type. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoV1Test {
    @Test
    public void typeRowHiddenTypeStillStored() throws Exception {
        AppDriver app = new AppDriver(1);
        MainActivity activity = app.launch(1);
        app.connect();
        Dialog info = DeviceInfoTest.shown(R.id.dialog_info_title);
        // isShown is false when the type row or any parent is hidden, so the spinner cannot be
        // seen.
        assertFalse(info.findViewById(R.id.dialog_dev_type).isShown());

        ((TextView) info.findViewById(R.id.dialog_dev_addr)).setText("杭州市");
        ((TextView) info.findViewById(R.id.dialog_dev_addr_detail)).setText("北门");
        // The click goes straight to the button, then the looper runs so the dialog can close.
        info.findViewById(R.id.btn_confirm_info).performClick();
        AppDriver.idle(50);
        assertFalse(info.isShowing());
        // The spinner was never touched, so its default position gives 直杆, unlike 栅栏杆 at position
        // 1 under protocol 0.
        assertEquals("杭州市 北门[直杆]",
                Prefs.getInstance(activity).getDevLocMap().get(Utils.getConnectedWifiMacAddress(activity)));
        app.close();
    }
}
