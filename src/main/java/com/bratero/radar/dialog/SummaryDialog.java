/*
 * Shows a modal summary of radar settings passed in as display strings, hiding the rows that do
 * not apply to the current Constants.PROTOCOL_VER. The dialog registers itself on the default
 * EventBus before it is shown, so a DeviceUpDataFlashEvent posted while it is open updates its
 * status line with the save result. The confirm button is the only way out: it unregisters the
 * instance and then dismisses the dialog. A new instance is built per create call, but the
 * activity and showInfo flag are static and shared by all instances.
 */
package com.bratero.radar.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratero.radar.Constants;
import com.bratero.radar.R;
import com.bratero.radar.events.DeviceUpDataFlashEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SummaryDialog {
    private View mRootView;
    private AlertDialog mDialog;
    /**
     * Static, so each create call overwrites the value seen by every SummaryDialog instance,
     * including one that is still open and registered.
     */
    private static Activity mActivity;
    private static boolean showInfo;
    private TextView info;
    /**
     * Set once a successful event arrives while showInfo is on. Each create builds a new instance,
     * so it starts false for every dialog.
     */
    private boolean saved;

    /**
     * values is read by fixed index up to 10, so it needs at least 11 entries, even for rows that end
     * up hidden. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static void create(Activity activity, boolean showInfo, String... values) {
        SummaryDialog summaryDialog = new SummaryDialog();
        SummaryDialog.showInfo = showInfo;
        SummaryDialog.mActivity = activity;
        summaryDialog.initAndShow(activity, values);
    }

    private void initAndShow(Activity activity, String[] values) {
        // Registration happens before show so no save result posted while the dialog is visible is
        // missed; the matching unregister is in the confirm handler.
        EventBus.getDefault().register(this);
        mRootView = LayoutInflater.from(activity).inflate(R.layout.dialog_summary, null);
        View confirm = mRootView.findViewById(R.id.btn_confirm_summary);
        TextView modeCar = mRootView.findViewById(R.id.summray_modecar);          //模式
        TextView workMode = mRootView.findViewById(R.id.summary_work_mode);
        TextView distanceX = mRootView.findViewById(R.id.summray_x);         //X轴距离
        TextView distanceXLeft = mRootView.findViewById(R.id.summray_x_left);
        TextView distanceXRight = mRootView.findViewById(R.id.summray_x_right);

        LinearLayout workModeLayout = mRootView.findViewById(R.id.summary_work_mode_layout);
        LinearLayout distanceXLayout = mRootView.findViewById(R.id.summray_distance_x);
        LinearLayout distanceXLeftLayout = mRootView.findViewById(R.id.summray_distance_x_left);
        LinearLayout distanceXRightLayout = mRootView.findViewById(R.id.summray_distance_x_right);

        LinearLayout fallTimeLayout = mRootView.findViewById(R.id.summary_fall_time_layout);
        LinearLayout riseTimeLayout = mRootView.findViewById(R.id.summary_rise_time_layout);
        LinearLayout radarTypeLayout = mRootView.findViewById(R.id.summray_radar_type_layout);

        // Version 0 shows the single X distance, the fall and rise times and the radar type.
        // Version 1 shows the work mode and the left and right X distances instead. Any other
        // version leaves every row visible.
        if (Constants.PROTOCOL_VER == 0) {
            workModeLayout.setVisibility(View.GONE);
            distanceXLeftLayout.setVisibility(View.GONE);
            distanceXRightLayout.setVisibility(View.GONE);
        } else if (Constants.PROTOCOL_VER == 1) {
            distanceXLayout.setVisibility(View.GONE);
            fallTimeLayout.setVisibility(View.GONE);
            riseTimeLayout.setVisibility(View.GONE);
            radarTypeLayout.setVisibility(View.GONE);
        }

        TextView distanceY = mRootView.findViewById(R.id.summray_y);         //Y轴距离
        TextView delayFalling = mRootView.findViewById(R.id.summray_fall_time);   //下降延迟时间
        TextView delayRising = mRootView.findViewById(R.id.summray_rise_time);    //上升延迟时间
        TextView RfState = mRootView.findViewById(R.id.summray_rf_table);         //射频状态
        TextView place = mRootView.findViewById(R.id.summray_radar_position);     //安装位置
        TextView radarType = mRootView.findViewById(R.id.summray_radar_type);     //雷达类型
        info = mRootView.findViewById(R.id.summray_info);
        // When showInfo is false the visibility from the layout is left unchanged, and the
        // placeholder text is not set.
        if (showInfo) {
            info.setVisibility(View.VISIBLE);
            info.setText(R.string.label_wait_save);
        }
        // Every row gets its text even when hidden above, so callers pass the same 11-slot order
        // for both protocol versions: index 1 feeds the single X row, 8 and 9 the left and right X
        // rows, and 10 the work mode.
        modeCar.setText(values[0]);
        distanceX.setText(values[1]);
        distanceY.setText(values[2]);
        delayFalling.setText(values[3]);
        delayRising.setText(values[4]);
        RfState.setText(values[5]);
        place.setText(values[6]);
        radarType.setText(values[7]);
        distanceXLeft.setText(values[8]);
        distanceXRight.setText(values[9]);
        workMode.setText(values[10]);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().unregister(SummaryDialog.this);
                mDialog.dismiss();
            }
        });
        // Not cancellable, so back presses and outside touches cannot close it; only confirm
        // dismisses it and also drops the EventBus subscription.
        mDialog = new AlertDialog.Builder(activity).setView(mRootView).setCancelable(false).create();
        mDialog.show();
    }

    /**
     * MAIN thread mode delivers the event on the UI thread whatever thread posted it, which lets
     * the handler write to the TextView directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceUpDataFlash(DeviceUpDataFlashEvent upDataFlashEvent) {
        // The saved text needs both a successful event and showInfo. Every other case writes the
        // failure text, unless the saved text is already shown: the page posts a failed event
        // saveOneTimeOut after every save summary, even when the save succeeded.
        if (upDataFlashEvent.isSuccess() && showInfo) {
            saved = true;
            info.setText(R.string.label_settings_saved);
        } else if (!saved) {
            info.setText(R.string.label_settings_saved_failure);
        }
    }
}
