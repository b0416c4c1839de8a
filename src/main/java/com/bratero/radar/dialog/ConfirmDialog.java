/*
 * Shows a confirmation dialog that, on OK, posts a delete-log or device-save event on the EventBus
 * and then waits for a DeviceUpDataFlashEvent to report the outcome. The static create call stores
 * the title, text, user, action and command in static fields, restarts text-to-speech, and builds
 * a fresh instance whose initAndShow inflates the view and registers that instance as a
 * subscriber. doConfirm sends the request and disables both buttons. onDeviceUpDataFlash
 * re-enables them, shows success or failure text, and resends a failed request up to two more
 * times. After a success OK closes the dialog, and cancel closes it whenever it is enabled; both
 * unregister the instance.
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
import com.bratero.radar.events.DeleteLogEvent;
import com.bratero.radar.events.DeviceSaveConfigEvent;
import com.bratero.radar.events.DeviceUpDataFlashEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConfirmDialog {
    private View mRootView;
    private AlertDialog mDialog;
    private Button okBtn;
    private Button cancelBtn;
    private boolean succcess;
    private static boolean isReset = false;
    private static String mTitle;
    private static String mInfo;
    private static String userName;
    private boolean isWorking;
    private TextView info;
    private static String cmd;
    private static TextToSpeech tts;
    /**
     * Action codes passed to create and compared in doConfirm; DELETELOG sends a DeleteLogEvent,
     * the other three send a DeviceSaveConfigEvent.
     */
    public static int DELETELOG = 1;
    public static int SAVEONE = 2;
    public static int SAVESETTINGS = 0;
    public static int RESET = 3;
    private static int action;
    /**
     * Attempts left for the current request; onDeviceUpDataFlash counts it down on each failure
     * and restores it to 3 once all are spent.
     */
    private int retry = 3;

    public ConfirmDialog() {
    }

    public static void create(Activity activity, String title, String info, String userName, int action, String cmd, String speak) {
        ConfirmDialog dialog = new ConfirmDialog();
        mTitle = title;
        mInfo = info;
        ConfirmDialog.userName = userName;
        ConfirmDialog.action = action;
        // SAVESETTINGS always sends the command "All"; for DELETELOG cmd is not assigned, so the
        // static keeps whatever an earlier call stored.
        if (action == SAVESETTINGS) {
            ConfirmDialog.cmd = "All";
        } else if (action == SAVEONE || action == RESET) {
            ConfirmDialog.cmd = cmd;
        }
        // isReset selects the reboot and reset wording in onDeviceUpDataFlash; it is set only when
        // the chosen command equals this exact literal.
        if ("bf ff".equals(ConfirmDialog.cmd)) {
            isReset = true;
        } else {
            isReset = false;
        }
        // Only one engine is kept: the previous one is shut down before a new one is built, and
        // the new one speaks the given text once initialisation succeeds, if that text is
        // non-empty.
        if (tts != null) {
            tts.shutdown();
        }
        tts = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS && speak.length() > 0) {
                    tts.speak(speak, TextToSpeech.QUEUE_ADD, null);
                }
            }
        });
        dialog.initAndShow(activity);
    }

    private void initAndShow(final Activity activity) {
        // Flushing with an empty utterance drops anything still queued or playing on the engine.
        tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
        succcess = false;
        // A new instance always starts with no view, so this block runs once per create call;
        // registering here is what lets onDeviceUpDataFlash receive results.
        if (mRootView == null) {
            EventBus.getDefault().register(this);
            mRootView = LayoutInflater.from(activity).inflate(R.layout.dialog_save_setting, null);
            okBtn = mRootView.findViewById(R.id.btn_confirm_save);
            cancelBtn = mRootView.findViewById(R.id.btn_confirm_cancel);
            TextView title = mRootView.findViewById(R.id.dialog_confirm_title);
            title.setText(mTitle);
            info = mRootView.findViewById(R.id.dialog_confirm_info);
            info.setText(mInfo);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // OK doubles as the close button once a result has reported success;
                    // otherwise, including after a final failure, it sends the request again.
                    if (succcess) {
                        tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                        EventBus.getDefault().unregister(ConfirmDialog.this);
                        mDialog.dismiss();
                    } else {
                        doConfirm();
                    }
                }
            };
            okBtn.setOnClickListener(onClickListener);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
                    EventBus.getDefault().unregister(ConfirmDialog.this);
                    mDialog.dismiss();
                }
            });
            mDialog = new AlertDialog.Builder(activity).setView(mRootView).setCancelable(false).create();
            mDialog.show();
        }
    }

    private void doConfirm() {
        // isWorking marks a request in flight, so onDeviceUpDataFlash ignores results that arrive
        // while this instance has nothing outstanding.
        isWorking = true;
        info.setText(mInfo);
        if (action == DELETELOG) {
            EventBus.getDefault().post(new DeleteLogEvent(userName));
        } else if (action == SAVEONE) {
            EventBus.getDefault().post(new DeviceSaveConfigEvent(userName, cmd));
        } else if (action == SAVESETTINGS) {
            tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
            mDialog.dismiss();
            EventBus.getDefault().post(new DeviceSaveConfigEvent(userName, cmd));
        } else if (action == RESET) {
            EventBus.getDefault().post(new DeviceSaveConfigEvent(userName, cmd));
        }
        // Both buttons stay disabled until onDeviceUpDataFlash handles a result.
        cancelBtn.setEnabled(false);
        okBtn.setEnabled(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceUpDataFlash(DeviceUpDataFlashEvent event) {
        if (isWorking) {
            isWorking = false;
            succcess = event.isSuccess();
            if (succcess) {
                if (isReset) {
                    info.setText(R.string.label_confirm_reboot_notice);
                } else {
                    info.setText(R.string.info_config_save_succss);
                }
            } else {
                // Worked case: with retry at 3, the first failure leaves 2 and resends, the second
                // leaves 1 and resends, and the third reaches 0, resets to 3 and shows the failure
                // text, so one confirm makes at most three attempts.
                retry--;
                if (retry > 0) {
                    // doConfirm sets isWorking again and disables the buttons, and the early
                    // return keeps them disabled during the resend.
                    doConfirm();
                    return;
                } else {
                    retry = 3;
                }
                if (isReset) {
                    info.setText(R.string.info_reset_failure);
                } else {
                    info.setText(R.string.info_config_save_failure);
                }
            }
            cancelBtn.setEnabled(true);
            okBtn.setEnabled(true);
        }
    }
}
