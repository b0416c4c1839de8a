/*
 * Shows a non-cancelable study dialog for one of three study kinds (type 0, 1 or 2) with spoken
 * prompts, and drives it over EventBus. create stores the activity, title, type and device id in
 * static fields, starts a TextToSpeech engine and calls initAndShow, which registers the instance
 * as a subscriber and builds the view. The first confirm press posts the start event for the type,
 * and a second press posts RequestSaveToFlashEvent. onDeviceUpDataFlash then shows the save
 * outcome and re-enables the button. A final press, or the cancel button, shuts speech down, posts
 * StudyFinishEvent, unregisters and dismisses.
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
import com.bratero.radar.events.DynamicStudyStartEvent;
import com.bratero.radar.events.EnvStudyStartEvent;
import com.bratero.radar.events.RequestSaveToFlashEvent;
import com.bratero.radar.events.StaticStudyStartEvent;
import com.bratero.radar.events.StudyFinishEvent;
import com.bratero.radar.utils.Prefs;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Static fields hold the values from the most recent create call and are shared by every instance,
 * while instance fields hold the views and this dialog's progress.
 */
public class StudyDialog implements View.OnClickListener {

    private static Activity mActivity;
    private View mRootView;
    /**
     * Countdown value for startCount; initAndShow sets it to 6 and each tick shows it and then
     * decrements it.
     */
    int count = 0;
    static int type;
    /**
     * Progress per study kind: 0 not started, 1 studying, 2 stopped and waiting for the save
     * result, 3 save result received; in one instance only the status matching type moves.
     */
    private int DynamicStudyStatus;
    private int StaticStudyStatus;
    private int BackgroundStudyStatus;
    Button btn;

    Button btnCancel;

    private static TextToSpeech tts;
    TextView hint;
    private AlertDialog mDialog;
    /**
     * A cancelled Timer cannot schedule again, so each dialog relies on its own fresh Timer from
     * this initializer.
     */
    Timer timer = new Timer();
    TextView timerTv;
    private static String mTitle;
    /**
     * Set once the study has been stopped; from then on the confirm button closes the dialog and
     * onDeviceUpDataFlash handles save results.
     */
    boolean isFinish = false;

    /**
     * Cleared when a study starts and set when a save succeeds; its value goes into the
     * StudyFinishEvent posted on close.
     */
    private static boolean resultSaved;
    private static String devId;


    /**
     * 显示
     */
    public static void create(Activity activity, String title, final int type, String devId) {
        StudyDialog dialog = new StudyDialog();

        StudyDialog.mTitle = title;
        StudyDialog.mActivity = activity;
        StudyDialog.type = type;
        StudyDialog.devId = devId;

        // The engine initialises asynchronously, so onInit can run after the dialog is already
        // shown; a prompt is spoken only when initialisation reports SUCCESS.
        tts = new TextToSpeech(mActivity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {//语音配置成功才执行内容
                    if (StudyDialog.type == 1 || StudyDialog.type == 0) {
                        tts.speak("确保雷达十米内无行人或车辆，执行升降杆三次。", tts.QUEUE_ADD, null);
                    } else {
                        // For type 2 the prompt depends on whether Prefs holds a device-location
                        // entry for devId.
                        Map<String, String> map = Prefs.getInstance(mActivity.getBaseContext()).getDevLocMap();

                        // 是否已经完成设置
                        if (map.containsKey(StudyDialog.devId)) {
                            tts.speak("确保雷达十米内无行人或车辆。", tts.QUEUE_ADD, null);
                            // Takes the text after the first '['; the stored value must contain
                            // one, otherwise index 1 is out of range and the callback throws.
                            String typeName = map.get(StudyDialog.devId).split("\\[")[1];
                            String[] typeArray = mActivity.getResources().getStringArray(R.array.type);
                        } else {
                            tts.speak("请先设置设备类型。", tts.QUEUE_ADD, null);
                        }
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
        // Starting at 6, the countdown shows 6 down to 0 before it finishes.
        count = 6;
        // Empty text with QUEUE_FLUSH cuts off any prompt still playing. The same
        // call appears before each new prompt.
        tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
        // Always null on a fresh instance, so registration and view setup run once per dialog.
        if (mRootView == null) {
            // Registration lets onDeviceUpDataFlash receive save results; both close paths
            // unregister again.
            EventBus.getDefault().register(this);

            mRootView = LayoutInflater.from(activity).inflate(R.layout.dialog_study, null);
            btn = mRootView.findViewById(R.id.btn_confirm_study);
            btnCancel = mRootView.findViewById(R.id.btn_cancel_study);
            btnCancel.setOnClickListener(this);
            hint = mRootView.findViewById(R.id.study_hint);
            // A type other than 0, 1 or 2 keeps the layout's default hint.
            if (type == 0) {
                hint.setText(R.string.label_static_study_hint);
            } else if (type == 1) {
                hint.setText(R.string.label_dynamic_study_hint);
            } else if (type == 2) {
                hint.setText(R.string.label_env_study_hint);
            }
            TextView title = mRootView.findViewById(R.id.dialog_study_title);
            title.setText(mTitle);
            timerTv = mRootView.findViewById(R.id.label_timer);

            // 确定
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception here is only printed, leaving the dialog in whatever state it
                    // had reached.
                    try {
                        tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                        // Before isFinish each press advances the current type's status: from 0 it
                        // starts the study, from 1 it stops it and requests the save. After that a
                        // press closes the dialog.
                        if (isFinish == false) {

                            if (type == 0) {
                                if (StaticStudyStatus == 0) {
                                    resultSaved = false;
                                    // 静态学习开始
                                    tts.speak("直杆学习。", tts.QUEUE_ADD, null);
                                    StaticStudyStatus = 1;
                                    EventBus.getDefault().post(new StaticStudyStartEvent());
                                    // 显示结束按钮
                                    btn.setText(mActivity.getResources().getString(R.string.btn_finish));
                                    // 显示正在学习提示
                                    hint.setText(R.string.label_dynamic_studying_hint);
                                    btnCancel.setVisibility(View.GONE);
                                } else if (StaticStudyStatus == 1) {
                                    tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                                    StaticStudyStatus = 2;
                                    isFinish = true;
                                    // 静态学习完成状态
                                    hint.setText(R.string.label_static_study_finish);
                                    // The button stays disabled until onDeviceUpDataFlash reports
                                    // the save result, so the closing press cannot come before it.
                                    btn.setEnabled(false);
                                    EventBus.getDefault().post(new RequestSaveToFlashEvent());
                                }

                            } else if (type == 2) {
                                if (BackgroundStudyStatus == 0) {
                                    resultSaved = false;
                                    tts.speak("开始环境学习。", tts.QUEUE_ADD, null);
                                    BackgroundStudyStatus = 1;
                                    EventBus.getDefault().post(new EnvStudyStartEvent());
                                    btn.setText(mActivity.getResources().getString(R.string.btn_finish));
                                    hint.setText(R.string.label_env_studying_hint);
                                    btnCancel.setVisibility(View.GONE);
                                } else if (BackgroundStudyStatus == 1) {
                                    tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                                    BackgroundStudyStatus = 2;
                                    isFinish = true;
                                    hint.setText(R.string.label_env_study_finish);
                                    btn.setEnabled(false);
                                    EventBus.getDefault().post(new RequestSaveToFlashEvent());
                                }
                            } else if (type == 1) {
                                if (DynamicStudyStatus == 0) {
                                    resultSaved = false;
                                    tts.speak("栅栏杆学习。", tts.QUEUE_ADD, null);
                                    DynamicStudyStatus = 1;
                                    EventBus.getDefault().post(new DynamicStudyStartEvent());
                                    btn.setText(mActivity.getResources().getString(R.string.btn_finish));
                                    hint.setText(R.string.label_dynamic_studying_hint);
                                    btnCancel.setVisibility(View.GONE);
                                } else if (DynamicStudyStatus == 1) {
                                    tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                                    DynamicStudyStatus = 2;
                                    isFinish = true;
                                    hint.setText(R.string.label_dynamic_study_finish);
                                    btn.setEnabled(false);
                                    EventBus.getDefault().post(new RequestSaveToFlashEvent());
                                }
                            }
                        } else {
                            // Closing order: silence and stop speech, report the outcome with
                            // resultSaved, then unregister and dismiss. The shut-down engine is
                            // replaced only by the next create call.
                            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                            timer.cancel();
                            tts.shutdown();
                            EventBus.getDefault().post(new StudyFinishEvent(resultSaved, type));
                            EventBus.getDefault().unregister(StudyDialog.this);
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
     * 开始倒数计时
     */
    private void startCount() {

        // Runs at once and then every 1000 ms on the timer thread, posting view changes to the
        // main thread. With count at 6 the label shows 6, 5, … 0, and the decrement inside the UI
        // runnable brings count to -1, so the next tick ends the countdown.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // At the end of the countdown it marks the dialog finished, updates the views,
                // requests the save, stops the timer and resets count to 6.
                if (count < 0) {
                    isFinish = true;

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timerTv.setText("");
                            timerTv.setVisibility(View.GONE);
                            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                            if (type == 0) {
                                // 静态学习完成状态
                                hint.setText(R.string.label_static_study_finish);
                            } else if (type == 2) {
                                // 环境学习完成状态
                                hint.setText(R.string.label_env_study_finish);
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
                            timerTv.setText(String.valueOf(count--));
                        }
                    });
                }
            }
        }, 0, 1000);

    }

    @Override
    public void onClick(View v) {
        // Only the cancel button uses this listener. It tears the dialog down like a close, but
        // posts true as the saved flag.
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
     * Delivered on the main thread; results that arrive before isFinish is set are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceUpDataFlash(DeviceUpDataFlashEvent event) {

        if (isFinish) {
            // Moves the current type's status to 3. A fresh instance moves only that one status,
            // so the check below passes whenever isFinish is set.
            if (type == 1) {
                if (DynamicStudyStatus < 3)
                    DynamicStudyStatus = 3;
            } else if (type == 2) {
                if (BackgroundStudyStatus < 3)
                    BackgroundStudyStatus = 3;
            } else if (type == 0) {
                if (StaticStudyStatus < 3)
                    StaticStudyStatus = 3;
            }
            if (BackgroundStudyStatus == 3
                    || DynamicStudyStatus == 3
                    || StaticStudyStatus == 3) {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success, resultSaved and the button text change at once, and the
                        // saved message takes effect 200 ms later.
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
                                // A failure that follows an earlier success in the same dialog is
                                // ignored, so the saved state and message stay.
                                tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                                tts.speak("学习失败，请重新学习。", tts.QUEUE_ADD, null);
                                hint.setText(R.string.label_study_saved_failure);
                                btn.setText(mActivity.getResources().getString(R.string.btn_ok));
                            }
                        }
                        // The button is re-enabled in every case, so the next press runs the close
                        // branch with the current resultSaved.
                        btn.setEnabled(true);
                    }
                });
            }
        }
    }
}
