/*
 * Shows a non-cancelable progress dialog for a vehicle-count read, updating a bar and a percent
 * label from VehicleCountProgressChangeEvent posts. It closes itself at 100 percent or after
 * progress stalls. A Timer on its own thread counts down the shared static count once per second,
 * and each rising progress value resets it. When the count runs out before completion,
 * timeOutHandler closes the dialog, unregisters it and shows a timeout toast.
 */
package com.bratero.radar.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bratero.radar.R;
import com.bratero.radar.events.VehicleCountProgressChangeEvent;

import java.util.Timer;
import java.util.TimerTask;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProgressBarDialog {
    private View mRootView;
    private AlertDialog mDialog;
    /**
     * Worked case for the countdown: starting from 4 and decrementing each second from time zero,
     * the check count-- < 0 first holds on the sixth tick, about five seconds after the last
     * reset.
     */
    private static final int timeOut = 4;// 按照每秒+1  进行倒计时

    private static int count = timeOut;
    private static boolean processDone;
    private Activity mActivity;
    private ProgressBar pb;
    private TextView progressTv;
    private int preProgress = 0;
    private Timer timer;

    public ProgressBarDialog() {
    }

    public static void create(Activity activity) {
        count = timeOut;
        ProgressBarDialog dialog = new ProgressBarDialog();
        dialog.mActivity = activity;
        processDone = false;
        dialog.initAndShow(activity);
    }

    private void initAndShow(Activity activity) {
        // The guard avoids a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mRootView = LayoutInflater.from(activity).inflate(R.layout.dialog_progress_bar, null);
        pb = mRootView.findViewById(R.id.pb_read_vehicle_count);
        progressTv = mRootView.findViewById(R.id.tv_progress);
        mDialog = new AlertDialog.Builder(activity).setView(mRootView).setCancelable(false).create();
        mDialog.show();
        startCount(timeOutHandler);// 倒计时开始
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVehicleCountProgressChangeEvent(final VehicleCountProgressChangeEvent event) {
        if (pb != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int progress = event.getProgress();
                    // Completion cancels the timer before dismissing, so no further ticks run;
                    // processDone also suppresses the toast if a timeout message is already
                    // queued.
                    if (progress >= 100) {
                        count = timeOut;
                        processDone = true;
                        if (timer != null) {
                            timer.cancel();
                        }
                        mDialog.dismiss();
                        EventBus.getDefault().unregister(ProgressBarDialog.this);
                    }
                    // Only a rise in progress restarts the countdown; repeated or lower values let
                    // it keep running.
                    if (progress > preProgress) {
                        count = timeOut;
                    }
                    progressTv.setText(progress + "%");
                    pb.setProgress(event.getProgress());
                    preProgress = progress;
                }
            });
        }
    }

    private final Handler timeOutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Message 0 is sent only by the timer task, and only while processDone is still false.
            if (msg.what == 0) {
                if (timer != null) {
                    timer.cancel();
                }
                mDialog.dismiss();
                EventBus.getDefault().unregister(ProgressBarDialog.this);
                if (!processDone) {
                    ToastCompat.makeText(mActivity, R.string.info_vehicle_count_timeout, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private void startCount(final Handler handler) {
        long delay = 0;
        long interval = 1000;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // Runs on the Timer thread; once the limit is passed it resets count, posts the
                // timeout unless processing is done, and stops the timer.
                if (count-- < 0) {
                    count = timeOut;
                    if (!processDone) {
                        handler.sendEmptyMessage(0);
                    }
                    timer.cancel();
                }
            }
        }, delay, interval);
    }
}
