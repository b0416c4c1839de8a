/*
 * Shows a timed, non-cancelable study dialog for type 0 or 1 with spoken prompts, coordinated over
 * EventBus. create stores the activity, title, type and device id in static fields, starts
 * TextToSpeech and calls initAndShow to register the instance and build the view. Pressing confirm
 * posts the start event for the type and runs a countdown from 6. When it ends, the dialog posts
 * RequestSaveToFlashEvent and waits. onDeviceUpDataFlash shows the save outcome and re-enables the
 * button, whose next press posts StudyFinishEvent, unregisters and dismisses.
 */
package com.bratero.radar.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratero.radar.R;
import com.bratero.radar.events.DeviceUpDataFlashEvent;
import com.bratero.radar.events.EnvStudyStartEvent;
import com.bratero.radar.events.RequestSaveToFlashEvent;
import com.bratero.radar.events.StaticStudyStartEvent;
import com.bratero.radar.events.StudyFinishEvent;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The static fields are shared by every instance and hold the values from the most recent create
 * call.
 */
public class StudyDialogV1 implements View.OnClickListener {

    Button btn;

    Button btnCancel;

    private static TextToSpeech tts;
    TextView hint;
    private AlertDialog mDialog;
    private static Activity mActivity;
    private View mRootView;
    int count = 0;
    Timer timer = new Timer();
    TextView timerTv;
    private static String mTitle;
    static int type;
    boolean isFinish = false;

    private static boolean resultSaved;
    private static String devId;

    /**
     * 显示
     */
    public static void create(Activity activity, String title, final int type, String devId) {
        StudyDialogV1 dialog = new StudyDialogV1();

        StudyDialogV1.mTitle = title;
        StudyDialogV1.mActivity = activity;
        StudyDialogV1.type = type;
        StudyDialogV1.devId = devId;

        // Initialisation is asynchronous; types 0 and 1 hear the same prompt on SUCCESS, and other
        // types hear nothing.
        tts = new TextToSpeech(mActivity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {//语音配置成功才执行内容
                    if (StudyDialogV1.type == 0) {
                        tts.speak("确保雷达十米内无行人或车辆,之后开始学习。", tts.QUEUE_ADD, null);
                    } else if (StudyDialogV1.type == 1) {
                        tts.speak("确保雷达十米内无行人或车辆,之后开始学习。", tts.QUEUE_ADD, null);
                    }
                }
            }
        });

        dialog.initAndShow(mActivity);
    }

    /**
     * 初始化并且展示
     */
    private void initAndShow(Activity activity) {
        // Starting at 6, the countdown shows 6 down to 0 before it ends.
        count = 6;
        tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
        // Always null for a new instance, so registration and view setup happen once per dialog.
        if (mRootView == null) {
            EventBus.getDefault().register(this);
            mRootView = LayoutInflater.from(activity).inflate(R.layout.dialog_study, null);
            btn = mRootView.findViewById(R.id.btn_confirm_study);
            btnCancel = mRootView.findViewById(R.id.btn_cancel_study);
            btnCancel.setOnClickListener(this);
            hint = mRootView.findViewById(R.id.study_hint);
            hint.setText(R.string.label_door_point_study_hint);
            TextView title = mRootView.findViewById(R.id.dialog_study_title);
            title.setText(mTitle);
            timerTv = mRootView.findViewById(R.id.label_timer);

            // 确定
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                        if (isFinish == false) {
                            // Each start clears resultSaved. Type 0 posts StaticStudyStartEvent
                            // and type 1 posts EnvStudyStartEvent; any other type posts nothing
                            // but still runs the countdown.
                            resultSaved = false;
                            if (type == 0) {
                                tts.speak("开始门限学习。", tts.QUEUE_ADD, null);
                                EventBus.getDefault().post(new StaticStudyStartEvent());
                            } else if (type == 1) {
                                tts.speak("开始点学习。", tts.QUEUE_ADD, null);
                                EventBus.getDefault().post(new EnvStudyStartEvent());
                            }

                            hint.setText("正在学习");
                            // 显示倒计时
                            timerTv.setVisibility(View.VISIBLE);
                            timerTv.setText("6");
                            // The button stays disabled through the countdown and the save, until
                            // onDeviceUpDataFlash enables it.
                            btn.setEnabled(false);
                            btn.setText("结束");
                            btnCancel.setVisibility(View.GONE);
                            startCount();
                        } else {
                            // The timer is not cancelled here because isFinish is only set by the
                            // timer task, just before that task cancels the timer itself.
                            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                            tts.shutdown();
                            EventBus.getDefault().post(new StudyFinishEvent(resultSaved, type));
                            EventBus.getDefault().unregister(StudyDialogV1.this);
                            mDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            btn.setOnClickListener(listener);

            //初始化dialog
            mDialog = new AlertDialog.Builder(activity)
                    .setView(mRootView)
                    .setCancelable(false)
                    .create();

            //show出来
            mDialog.show();

        }
    }

    /**
     * Produces the same waiting-for-save view as the end of the countdown: it clears and hides the
     * timer label, stops speech, shows the type's waiting text and disables the button.
     */
    private void waitForSave() {
        timerTv.setText("");
        timerTv.setVisibility(View.GONE);
        tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
        if (type == 0) {
            hint.setText("门限学习结束,等待保存结果");
        } else if (type == 1) {
            hint.setText("点学习结束,等待保存结果");
        }
        btn.setEnabled(false);
    }

    /**
     * 开始倒数计时
     */
    private void startCount() {

        // Runs at once and then every 1000 ms on the timer thread, posting view changes to the
        // main thread; with count at 6 the label shows 6, 5, … 0 and the tick after that ends the
        // countdown.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // End of countdown: mark finished, update the views, request the save, stop the
                // timer and reset count to 6.
                if (count < 0) {
                    isFinish = true;

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timerTv.setText("");
                            timerTv.setVisibility(View.GONE);
                            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                            if (type == 0) {
                                hint.setText("门限学习结束,等待保存结果");
                            } else if (type == 1) {
                                hint.setText("点学习结束,等待保存结果");
                            }
                        }
                    });
                    EventBus.getDefault().post(new RequestSaveToFlashEvent());
                    timer.cancel();
                    count = 6;
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The decrement runs here on the main thread, so the timer thread sees
                            // the new value only after this runnable has run.
                            timerTv.setText(String.valueOf(count--));
                        }
                    });

                }
            }
        }, 0, 1000);

    }

    @Override
    public void onClick(View v) {
        // Only the cancel button is wired to this listener. It tears the dialog down and posts
        // true as the saved flag.
        if (v.getId() == R.id.btn_cancel_study) {
            // 取消学习
            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
            mDialog.dismiss();
            EventBus.getDefault().unregister(this);
            timer.cancel();
            tts.shutdown();
            EventBus.getDefault().post(new StudyFinishEvent(true, type));
        }
    }

    /**
     * Delivered on the main thread; results that arrive before the countdown ends are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceUpDataFlash(DeviceUpDataFlashEvent event) {

        if (isFinish) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (event.isSuccess()) {
                        // 保存成功
                        resultSaved = true;
                        hint.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                                tts.speak("学习结果保存完毕。", tts.QUEUE_ADD, null);
                                hint.setText(R.string.label_study_saved);
                            }
                        }, 200);
                        btn.setText(mActivity.getResources().getString(R.string.btn_finish));
                    } else {
                        // 失败
                        if (!resultSaved) {
                            // A failure that follows an earlier success in the same dialog changes
                            // nothing, so the saved message stays.
                            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                            tts.speak("学习失败，请重新学习。", tts.QUEUE_ADD, null);
                            hint.setText(R.string.label_study_saved_failure);
                            btn.setText(mActivity.getResources().getString(R.string.btn_ok));
                        }
                    }
                    // The button is re-enabled in every case, so the next press closes the dialog
                    // with the current resultSaved.
                    btn.setEnabled(true);
                }
            });
        }
    }

}
