/*
 * Reads and writes a radar device's configuration over NioService and shows the device's noise
 * tables. A pass starts in doRefresh. The background SendRunnable thread then sends each entry of
 * CmdData.CMD_REFRESH_ARRAY in updateConfig and waits on the fragment's monitor after each one. It
 * resumes when syncHandleMessage decodes a reply into the shared DataModel and notifies it, or
 * when the startCount timer runs out and leads through mTimeOutHandler to stopRefresh. The same
 * pass runs as a full save when sendFunc is save. Single settings are turned into codec commands
 * by onClick, confirmed through ConfirmDialog, sent from onDeviceSaveConfig and judged later by
 * SaveOneHandler. EventBus subscribers, registered from onCreate to onDestroy, handle connection
 * changes, study start and finish, and noise results.
 */
package com.bratero.radar.ui.setFragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bratero.radar.Constants;
import com.bratero.radar.MainActivity;
import com.bratero.radar.R;
import com.bratero.radar.RadarApp;
import com.bratero.radar.data.BackPointBean;
import com.bratero.radar.data.CmdData;
import com.bratero.radar.data.Codec;
import com.bratero.radar.data.DataModel;
import com.bratero.radar.dialog.ConfirmDialog;
import com.bratero.radar.dialog.StudyDialog;
import com.bratero.radar.dialog.StudyDialogV1;
import com.bratero.radar.dialog.SummaryDialog;
import com.bratero.radar.events.DeviceConnectStateChangedEvent;
import com.bratero.radar.events.DeviceSaveConfigEvent;
import com.bratero.radar.events.DeviceUpDataFlashEvent;
import com.bratero.radar.events.DynamicStudyStartEvent;
import com.bratero.radar.events.EnvStudyStartEvent;
import com.bratero.radar.events.NoiseReceivedEvent;
import com.bratero.radar.events.NoiseReceivedEventVer1;
import com.bratero.radar.events.RequestSaveToFlashEvent;
import com.bratero.radar.events.StaticStudyStartEvent;
import com.bratero.radar.events.StudyFinishEvent;
import com.bratero.radar.events.UpdateFirmwareEvent;
import com.bratero.radar.service.NioService;
import com.bratero.radar.ui.BackPointTableAdapter;
import com.bratero.radar.ui.BaseFragment;
import com.bratero.radar.ui.NoiseTableAdapter;
import com.bratero.radar.ui.model.NoiseItem;
import com.bratero.radar.ui.view.SpinView;
import com.bratero.radar.utils.HttpUtils;
import com.bratero.radar.utils.LoggerWrap;
import com.bratero.radar.utils.Prefs;
import com.bratero.radar.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * All synchronized methods here share the fragment's own monitor, which is also the object
 * updateConfig waits on, so syncHandleMessage, doRefresh and stopRefresh are the send thread's
 * wake-up sources.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * 发送线程等待状态标志
     */
    private static SendStatus flag = SendStatus.wait;

    /**
     * 当前发送功能（保存/刷新）
     */
    private static SendFunc sendFunc = SendFunc.refresh;

    /**
     * 发送命令时间间隔
     */
    private int refreshDelayMS = 1000;

    /**
     * 超时
     */
    private int saveOneTimeOut = 7000;

    /**
     * 命令发送等待超时
     */
    private static int REFRESHTIMEOUT = 0;
    /**
     * Message what codes that the startCount timer sends to mTimeOutHandler: 0 for a refresh pass
     * and 1 for a save pass.
     */
    private static int SAVETIMEOUT = 1;

    /**
     * 命令发送超时标志
     */
    private static boolean isTimeOut = false;

    /**
     * Like flag, sendFunc and isTimeOut, this is static, so every instance shares it and it
     * outlives a recreated fragment. It is set on each connection change and cleared after the
     * send thread's next pass, which suppresses the summary dialog for that first pass.
     */
    private static boolean isFirst = true;
    private String TAG = "Settings";

    private View root;

    private Button refreshConfig;
    private Button reSet;
    private Button saveConfig;

    private NioService nioService;

    private final static String MODE_STUDY = "study";                //设置为直杆时, 需提示设置成功并且跳转到环境模式学习

    private SpinView detectionX;
    private SpinView detectionXLeft;
    private SpinView detectionXRight;
    private SpinView detectionY;
    private RadioGroup workMode;
    private RadioButton mode2;
    private RadioButton mode3;
    private SpinView protectTime;
    private SpinView upRiseTime;
    private SpinView rfTable;
    private Spinner barPos;
    private Spinner barPosRange;
    private Spinner barType;

    private TextView firmVerTv;
    private TextView SNTv;
    private TextView SNBoardTv;
    private TextView countCarTv;

    private final static int MSG_DATA = 0x00;
    private DataModel model;
    /**
     * True from doRefresh until SendRunnable finishes the pass or stopRefresh clears it. Most
     * click and event handlers return early while it is set, so only one transfer runs at a time.
     */
    private volatile boolean sendThreadRun;
    /**
     * Set in onDestroy; the send thread then leaves its loop.
     */
    private volatile boolean sendThreadStop;
    private ProgressBar pb_load_config;


    private Codec mCodec;
    /**
     * Countdown ticks for the timeout timer. Starting from 3, ticks at 0, 1, 2 and 3 s lower it to
     * -1, and the tick at about 4 s reports the timeout. updateConfig resets it to 3 after each
     * command's gap.
     */
    private int count = 3; //超时计数3次

    private String userName;
    private String devUUID = "UnknowDevice";
    private Timer timer = null;
    /**
     * Index into the command array used directly by updateConfig's loop; doRefresh puts it back to
     * 0 so each pass starts at the first command.
     */
    int cmdIdx = 0;

    /**
     * Starts a one-second periodic timer that fires immediately. A new Timer is created on every
     * call and stored in the timer field, which stopRefresh and updateConfig cancel.
     */
    private synchronized void startCount(final Handler handler) {
        // 计时：超时提醒，清空等待数据状态
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timeout branch is reached only after count has gone below zero, so a device
                // that answers at least once every few seconds never triggers it.
                if (count < 0) {
                    Log.d(TAG, "time out");
                    if (sendFunc.equals(SendFunc.save)) {
                        handler.sendEmptyMessage(SAVETIMEOUT);
                    } else if (sendFunc.equals(SendFunc.refresh)) {
                        handler.sendEmptyMessage(REFRESHTIMEOUT);
                    }
                    // The timer stops itself after the first timeout and puts count and sendFunc
                    // back. sendFunc is reset only after the message is queued, and
                    // mTimeOutHandler chooses by msg.what, not by sendFunc.
                    timer.cancel();
                    count = 3;
                    sendFunc = SendFunc.refresh;
                } else {
                    sendThreadRun = true;
                    count--;
                    Log.d(TAG, "count=" + count);
                }
            }
        }, 0, 1000);
    }

    /**
     * Set as NioService's config handler in onCreate. It forwards every message to the
     * synchronized syncHandleMessage so decoding and the wake-up happen under the monitor the send
     * thread waits on.
     */
    private final Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            syncHandleMessage(msg);
        }
    };

    /**
     * Only MSG_DATA is acted on, and msg.obj must be the reply text. A decode failure is only
     * logged, and the send thread is still woken afterwards. A bad reply therefore moves the pass
     * on to the next command instead of waiting for the timeout.
     */
    private synchronized void syncHandleMessage(Message msg) {
        switch (msg.what) {
            case MSG_DATA:
                try {
                    mCodec.doConfigDecode(model, ((String) msg.obj).getBytes());
                    updateUIElement();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Outside a pass a reply only updates the model and the views; no thread is
                // waiting for it.
                if (sendThreadRun) {
                    flag = SendStatus.run;
                    Log.d(TAG, "Send thread data received");
                    notifyAll();
                }

                break;
            default:
                break;
        }
    }

    // 将SpinView的数值写入数据模型
    private final Handler SpinViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // While a pass runs, messages with a non-zero arg1 are dropped; messages with an arg1
            // of 0 still write the model.
            if (sendThreadRun && msg.arg1 != 0) {
                return;
            }
            // msg.obj is a map from the SpinView's EditText to its new text, and arg2 is the
            // SpinView's view id, which picks the model field. Every entry in the map is written
            // to the same field.
            Iterator<Map.Entry<EditText, String>> iter = ((Map<EditText, String>) msg.obj).entrySet().iterator();
            Map.Entry<EditText, String> entry;
            EditText key;
            String value;
            while (iter.hasNext()) {
                entry = iter.next();
                key = entry.getKey();
                value = entry.getValue();
                switch (msg.arg2) {
                    case R.id.detection_x:
                        // The text must parse as a float; Float.valueOf throws
                        // NumberFormatException otherwise, and nothing in this handler catches it.
                        model.Distance_X_M = Float.valueOf(value);
                        break;
                    case R.id.detection_x_left:
                        model.Distance_X_Left_M = Float.valueOf(value);
                        break;
                    case R.id.detection_x_right:
                        model.Distance_X_Right_M = Float.valueOf(value);
                        break;
                    case R.id.detection_y:
                        model.Distance_Y_M = Float.valueOf(value);
                        break;
                    case R.id.protect_time:
                        model.ProtectTime_S = Float.valueOf(value);
                        break;
                    case R.id.up_rise_time:
                        model.UpRiseTime_S = Float.valueOf(value);
                        break;
                    case R.id.rf_table:
                        // The RF table is stored as the code of the first character, so the text
                        // "A" becomes 65. Empty text makes charAt throw.
                        model.RFTable = (byte) value.charAt(0);
                        break;
                }
                // The text is written back to the EditText after the model, so the view shows the
                // same string that was parsed.
                key.setText(value);
            }
        }
    };


    /**
     * 命令发送线程
     */
    public class SendRunnable implements Runnable {
        @Override
        public void run() {
            // Polls sendThreadRun every 200 ms instead of waiting on the monitor, until onDestroy
            // sets sendThreadStop.
            while (!sendThreadStop) {
                // An active pass runs in full on this thread; when idle, the thread only sleeps.
                if (sendThreadRun) {
                    // Blocks this thread for the whole pass. It returns early when stopRefresh
                    // asks for a restart, and at once when the service is missing or not
                    // connected.
                    updateConfig(CmdData.CMD_REFRESH_ARRAY);
                    // The summary opens unless mTimeOutHandler marked the pass as timed out or
                    // this is the first pass after a connection change. A pass ended by
                    // stopRefresh without a timeout still reaches showSummary.
                    if (!isTimeOut && !isFirst) {
                        showSummary();
                    } else {
                        // When no summary is shown, save mode is dropped here; otherwise
                        // showSummary resets sendFunc itself on the UI thread.
                        sendFunc = SendFunc.refresh;
                    }
                    isFirst = false;
                    // Cleared only after updateConfig has returned, so a doRefresh during the pass
                    // is refused and the next one can start a new pass.
                    sendThreadRun = false;
                    processBarSetVisibility(View.INVISIBLE);
                    // The bar is hidden now and its progress zeroed 800 ms later through
                    // clearProcessRunnable.
                    pb_load_config.postDelayed(clearProcessRunnable, 800);
                    Log.d(TAG, "Config refresh complete.");
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Written by onDeviceUpDataFlash from the device's flash result and read saveOneTimeOut after
     * a single save has been sent.
     */
    private boolean save_one_ok = false;
    /**
     * Marks that the pending single command was the reset command "bf ff", so SaveOneHandler logs
     * it as ResetDevice.
     */
    private boolean resetCmdSend = false;

    /**
     * Receives the delayed verdict posted by onDeviceSaveConfig. arg1 is 1 when save_one_ok was
     * true at that moment, arg2 is 1 for the reset command, and obj holds the command string. Both
     * flags are cleared first, so the next save starts from false.
     */
    private final Handler SaveOneHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            save_one_ok = false;
            resetCmdSend = false;
            if (msg.arg1 == 1) {
                if (msg.arg2 == 1) {
                    LoggerWrap.i("ResetDevice", userName, devUUID, Utils.getChinaTime(), "");
                } else {
                    LoggerWrap.i("SaveConfig", userName, devUUID, Utils.getChinaTime(), (String) msg.obj);
                }
            } else {
                // On failure a DeviceUpDataFlashEvent(false) is posted. onDeviceUpDataFlash in
                // this fragment receives it as well and keeps save_one_ok false.
                EventBus.getDefault().post(new DeviceUpDataFlashEvent(false));
            }
        }
    };

    /**
     * Sets isTimeOut before anything else, so SendRunnable skips the summary for the pass being
     * stopped. The stop runnables are queued only while a pass is still marked as running.
     */
    private final Handler mTimeOutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isTimeOut = true;
            if (msg.what == REFRESHTIMEOUT && sendThreadRun) {
                post(stopRefreshRunnable);
            }
            if (msg.what == SAVETIMEOUT && sendThreadRun) {
                post(stopSaveRunnable);
            }
        }
    };

    /**
     * Re-enables the refresh button even if the pass has already ended. Stopping, hiding the bar
     * and the timeout toast happen only while sendThreadRun is still true.
     */
    Runnable stopRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshBtnSetWorking(false);
            if (sendThreadRun) {
                processBarSetVisibility(View.INVISIBLE);
                stopRefresh();
                ToastCompat.makeText(RadarApp.AppContext, R.string.info_refresh_timeout, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Does the same as stopRefreshRunnable for a save pass, and also drops save mode so the next
     * pass is a plain refresh.
     */
    Runnable stopSaveRunnable = new Runnable() {
        @Override
        public void run() {
            sendFunc = SendFunc.refresh;
            saveBtnSetWorking(false);
            if (sendThreadRun) {
                processBarSetVisibility(View.INVISIBLE);
                stopRefresh();
                ToastCompat.makeText(RadarApp.AppContext, R.string.info_save_timeout, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * States of the send thread's handshake. wait means a command is out with no reply yet, run
     * means syncHandleMessage saw a reply, and restart means stopRefresh asked updateConfig to
     * abandon the pass.
     */
    private enum SendStatus {
        wait,
        restart,
        run
    }

    /**
     * Chooses between a plain refresh and a full save. In save mode updateConfig logs each command
     * and schedules the flash-save command after the last one, and showSummary opens a finish
     * dialog.
     */
    private enum SendFunc {
        save,
        refresh
    }

    /**
     * The third argument of the study dialogs is the study type, the same code onStudyFinishEvent
     * switches on: 0 static, 1 dynamic, 2 environment. Under protocol 1 the first two use
     * StudyDialogV1, and the environment button is hidden in addUIObserve.
     */
    View.OnClickListener studyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_dynamic_study:
                    if (Constants.PROTOCOL_VER == 0) {
                        StudyDialog.create(getActivity(), getResources().getString(R.string.title_dynamic_study), 1, devUUID);
                    } else if (Constants.PROTOCOL_VER == 1) {
                        StudyDialogV1.create(getActivity(), "点方式学习", 1, devUUID);
                    }
                    break;
                case R.id.btn_static_study:
                    if (Constants.PROTOCOL_VER == 0) {
                        StudyDialog.create(getActivity(), getResources().getString(R.string.title_static_study), 0, devUUID);
                    } else if (Constants.PROTOCOL_VER == 1) {
                        StudyDialogV1.create(getActivity(), "门限方式学习", 0, devUUID);
                    }
                    break;
                case R.id.btn_env_study:
                    StudyDialog.create(getActivity(), getResources().getString(R.string.title_env_study), 2, devUUID);
                    break;
                case R.id.btn_get_bg_param:
                    // A noise query disables both query buttons and lets the codec collect noise.
                    // setCheckNoiseRunnable ends the query after 5500 ms (background) or 7500 ms
                    // (door); the window of an earlier query is dropped, so it cannot end this one.
                    receivedNoiseReceivedEvent = false;
                        btnGetBgParam.setEnabled(false);
                        btnGetDoorParam.setEnabled(false);

                        mCodec.setCheckNoise(true);
                        // For a protocol version other than 0 or 1 the command is an empty string.
                        String cmd = Constants.PROTOCOL_VER == 0 ? "c0 02" : (Constants.PROTOCOL_VER == 1 ? "c0 04" : "");
                        nioService.send(cmd);
                        v.removeCallbacks(setCheckNoiseRunnable);
                        v.postDelayed(setCheckNoiseRunnable, 5500);
                    break;
                case R.id.btn_get_door_param:
                    receivedNoiseReceivedEvent = false;
                        btnGetBgParam.setEnabled(false);
                        btnGetDoorParam.setEnabled(false);

                        mCodec.setCheckNoise(true);
                        nioService.send("c0 05");
                        v.removeCallbacks(setCheckNoiseRunnable);
                        v.postDelayed(setCheckNoiseRunnable, 7500);
                    break;
            }
        }
    };
    private Switch targetIdentity;
    private TextView targetIdentityTv;

    /**
     * Sent as they stand by onDynamicStudyStart, onStaticStudyStart and onEnvStudyStart.
     */
    private final static String CMD_STUDY_DYNAMIC = "aa 03";
    private final static String CMD_STUDY_STATIC = "aa 02";
    private final static String CMD_STUDY_ENV = "aa 01";

    /**
     * Tip shown whenever no device is connected; onDeviceConnectStateChanged hides or shows it.
     */
    private LinearLayout connectTip;

    /**
     * Disconnects the device and drops the service reference, and later handlers check for null.
     * EventBus is left here, not in onDestroyView, so events still arrive while the view is
     * recreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The send thread sees this only between passes, within its 200 ms sleep; a pass already
        // inside updateConfig must return first.
        sendThreadStop = true;
        if (nioService != null) {
            nioService.disConnectToDevice();
            nioService = null;
        }
    }

    /**
     * The static field keeps the latest instance for getInstance. getInstance returns null before
     * the first newInstance, and nothing here clears the field when the fragment is destroyed.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment f = new SettingsFragment();
        fragment = f;
        return f;
    }

    private static SettingsFragment fragment;

    public static SettingsFragment getInstance() {
        return fragment;
    }

    /**
     * Backing lists for the ListViews. Each noise row holds eight values, so 16 rows cover 128
     * values, and backPointNoiseList holds one row per back point.
     */
    private List<NoiseItem> inList;
    private List<NoiseItem> exList;
    private List<NoiseItem> udList;
    private NoiseTableAdapter interAdapter;
    private NoiseTableAdapter exterAdapter;
    private NoiseTableAdapter updownAdapter;
    private BackPointTableAdapter backPointTableAdapter;

    private List<BackPointBean> backPointNoiseList;
    private List<NoiseItem> doorList;
    private NoiseTableAdapter doorAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        // The host must be a MainActivity for this cast. A null service leaves the handler unset,
        // and the handlers below check nioService for null.
        nioService = (((MainActivity) getActivity()).getNioService());
        if (nioService != null) {
            // From here on, device replies reach mMsgHandler, which acts only on what MSG_DATA.
            nioService.setConfigHandler(mMsgHandler);
        }
        mCodec = new Codec();
        sendThreadRun = false;
        // flag is static, so it is reset in case an earlier instance left it at run or restart.
        flag = SendStatus.wait;

        // 命令发送线程
        // Each onCreate starts a send thread, which ends after onDestroy.
        new Thread(new SendRunnable()).start();

        devUUID = "UnknowDevice";
        userName = Prefs.getInstance(RadarApp.AppContext).getUserName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_settings, container, false);

        // Must run first: it assigns the SpinViews and spinners that the model setup at the end of
        // this method reads.
        addUIObserve();

        pb_load_config = root.findViewById(R.id.pb_load_config);
        processBarSetProgress(0);

        connectTip = root.findViewById(R.id.connect_tip);
        // Setting even a null listener makes the view clickable, so while the tip is visible it
        // takes the taps meant for views beneath it.
        connectTip.setOnClickListener(null);

        Switch showData = root.findViewById(R.id.show_data);
        showData.setChecked(Prefs.getInstance(RadarApp.AppContext).getShowConfigData());
        showData.setOnCheckedChangeListener(new SettingsFragment.ShowConfigData());

        // Without a service or connection the tip stays visible until onDeviceConnectStateChanged
        // reports a connection.
        if (nioService == null || !nioService.isConnected()) {
            connectTip.setVisibility(View.VISIBLE);
        }

        saveConfig = root.findViewById(R.id.btn_save_config);
        saveConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click during a pass is ignored. Otherwise the save button stays disabled until
                // updateConfig completes a pass, stopSaveRunnable runs or the device disconnects.
                if (sendThreadRun) {
                    return;
                }
                count = 3;
                String name = Prefs.getInstance(RadarApp.AppContext).getUserName();
                ConfirmDialog.create(getActivity(), getResources().getString(R.string.title_confirm_save),
                        getResources().getString(R.string.label_save_hint), name, ConfirmDialog.SAVESETTINGS, "", "");
                saveBtnSetWorking(true);
            }
        });

        reSet = root.findViewById(R.id.btn_reset);
        reSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendThreadRun) {
                    return;
                }

                // Reset goes through the same single-command path as any setting. The dialog
                // carries "bf ff", and onDeviceSaveConfig gives that command no flash-save
                // follow-up.
                if (nioService == null) {
                    return;
                }
                if (nioService.isConnected()) {
                    ConfirmDialog.create(getActivity(), getResources().getString(R.string.label_title_confirm_reset),
                            getResources().getString(R.string.label_confirm_reset_notice), userName, ConfirmDialog.SAVEONE, "bf ff", "");
                } else {
                    ToastCompat.makeText(RadarApp.AppContext, R.string.info_connect_please, Toast.LENGTH_SHORT).show();
                }
            }
        });

        refreshConfig = root.findViewById(R.id.btn_refresh_config);
        refreshConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens while a full save is in progress. When idle the click starts a
                // refresh pass; while a refresh runs it stops it and re-enables the button.
                if (sendFunc.equals(SendFunc.save)) {
                    return;
                }
                if (!sendThreadRun) {
                    count = 3;
                    sendFunc = SendFunc.refresh;
                    // 刷新设置
                    refreshBtnSetWorking(true);
                    doRefresh();
                } else {
                    processBarSetVisibility(View.INVISIBLE);
                    refreshBtnSetWorking(false);
                    stopRefresh();
                }
            }
        });

        inList = new ArrayList<>();
        exList = new ArrayList<>();
        udList = new ArrayList<>();
        backPointNoiseList = new ArrayList<>();
        doorList = new ArrayList<>();
        // Sixteen blank rows per noise table and 63 blank back point rows exist before any data
        // arrives.
        for (int i = 0;i < 16; i++){
            inList.add(new NoiseItem());
            exList.add(new NoiseItem());
            udList.add(new NoiseItem());
            doorList.add(new NoiseItem());
        }
        for (int i = 0; i < 63; i++){
            backPointNoiseList.add(new BackPointBean());
        }

        ListView inter_noise_list = root.findViewById(R.id.inter_noise_list);
        ListView exter_noise_list = root.findViewById(R.id.exter_noise_list);
        ListView updown_noise_list = root.findViewById(R.id.updown_noise_list);
        ListView pointNoiseList = root.findViewById(R.id.point_noise_list);
        ListView doorNoiseList = root.findViewById(R.id.door_noise_list);

        interAdapter = new NoiseTableAdapter(getContext(), inList);
        inter_noise_list.setAdapter(interAdapter);

        exterAdapter = new NoiseTableAdapter(getContext(), exList);
        exter_noise_list.setAdapter(exterAdapter);

        updownAdapter = new NoiseTableAdapter(getContext(), udList);
        updown_noise_list.setAdapter(updownAdapter);

        backPointTableAdapter = new BackPointTableAdapter(getContext(), backPointNoiseList);
        pointNoiseList.setAdapter(backPointTableAdapter);

        doorAdapter = new NoiseTableAdapter(getContext(), doorList);
        doorNoiseList.setAdapter(doorAdapter);

        // Each list's height is computed from its rows at this moment, which is why the blank rows
        // are added first. Later refills only notify the adapters and do not recompute the height.
        Utils.setListViewHeightBasedOnChildren(inter_noise_list);
        Utils.setListViewHeightBasedOnChildren(exter_noise_list);
        Utils.setListViewHeightBasedOnChildren(updown_noise_list);
        Utils.setListViewHeightBasedOnChildren(pointNoiseList);
        Utils.setListViewHeightBasedOnChildren(doorNoiseList);

        // The model starts from the views' initial texts, so a save made before any refresh sends
        // those values. Fields not set here stay as DataModel leaves them.
        model = new DataModel();
        model.Distance_X_M = Float.parseFloat(detectionX.getText());
        model.Distance_X_Left_M = Float.parseFloat(detectionXLeft.getText());
        model.Distance_X_Right_M = Float.parseFloat(detectionXRight.getText());
        model.Distance_Y_M = Float.parseFloat(detectionY.getText());
        model.RFTable = (byte) rfTable.getText().charAt(0);
        model.ProtectTime_S = Float.parseFloat(protectTime.getText());
        model.UpRiseTime_S = Float.parseFloat(upRiseTime.getText());
        // The spinner position is divided by 10, so position 3 gives 0.3; updateUIElement reverses
        // this, turning 0.3 × 10 back into 3.
        model.BarPositionRange = barPosRange.getSelectedItemPosition() / 10f;
        return root;
    }

    /**
     * Copies every non-null model field into its view, so a decode that fills only some fields
     * leaves the other views unchanged. It runs on the main thread from syncHandleMessage after
     * each reply.
     */
    private void updateUIElement() {
        if (model.Distance_X_M != null) {
            detectionX.setValue(model.Distance_X_M);
        }
        if (model.Distance_X_Left_M != null) {
            detectionXLeft.setValue(model.Distance_X_Left_M);
        }
        if (model.Distance_X_Right_M != null) {
            detectionXRight.setValue(model.Distance_X_Right_M);
        }
        if (model.Distance_Y_M != null) {
            detectionY.setValue(model.Distance_Y_M);
        }
        // setChecked fires the switch listener set in addUIObserve, which writes the same value
        // back to model.ModeCar.
        if (model.ModeCar != null) {
            targetIdentity.setChecked(model.ModeCar);
            targetIdentityTv.setText(model.ModeCar ? "开":"关");
        }
        if (model.WorkMode != null){
            // Any WorkMode other than 2 selects mode_3. check does not fire the radio buttons'
            // click listeners, so the model is not rewritten here; the car switch and its save
            // button change only under protocol 1.
            workMode.clearCheck();
            workMode.check(model.WorkMode == 2? R.id.mode_2 : R.id.mode_3);
            if(model.WorkMode == 2 && Constants.PROTOCOL_VER == 1) {
                targetIdentity.setEnabled(true);
                targetIdentityTv.setText("开");
                btnCarSave.setEnabled(true);
            }
            else if(model.WorkMode == 3 && Constants.PROTOCOL_VER == 1) {
                targetIdentity.setEnabled(false);
                targetIdentityTv.setText("关");
                btnCarSave.setEnabled(false);
            }
        }
        if (model.ProtectTime_S != null) {
            protectTime.setValue(model.ProtectTime_S);
        }
        if (model.UpRiseTime_S != null) {
            upRiseTime.setValue(model.UpRiseTime_S);
        }
        if (model.RFTable != null) {
            rfTable.setValue(model.RFTable.byteValue());
        }
        if (model.BarPosition != null) {
            // Any BarPosition other than "Left" selects index 1.
            barPos.setSelection(model.BarPosition.equals("Left") ? 0 : 1);
        }
        if(model.BarPositionRange != null){
            // A range of 0.5, for example, selects spinner index 5.
            barPosRange.setSelection((int)(model.BarPositionRange * 10));
        }
        if (model.BarType != null) {
            barType.setSelection(model.BarType);
        }
        if(model.FirmVer != null) {
            firmVerTv.setText(model.FirmVer);
        }
        if(model.SN != null) {
            SNTv.setText(model.SN);
        }
        if(model.SNBoard != null) {
            SNBoardTv.setText(model.SNBoard);
        }
        countCarTv.setText(String.valueOf(model.CarCnt));
    }

    private boolean receivedNoiseReceivedEvent = false;
    /**
     * Runs when the noise window set in studyListener ends. The retry dialog opens only if no
     * noise event arrived and the codec reports too little data. In every case the flag is
     * cleared, collection stops and both query buttons are enabled again.
     */
    Runnable setCheckNoiseRunnable = new Runnable() {
        @Override
        public void run() {
            if(!receivedNoiseReceivedEvent && !mCodec.checkNoiseEnoughData()){
                ShowRetryDialog();
            }
            receivedNoiseReceivedEvent = false;
            mCodec.setCheckNoise(false);
            btnGetBgParam.setEnabled(true);
            btnGetDoorParam.setEnabled(true);
        }
    };

    /**
     * 1 while an environment study opened by autoStudy is pending, so that a successful finish is
     * followed by the dynamic study. Each bar type save resets it to 0.
     */
    private int autoStudyState = 0;
    private void autoStudy(){
        // While a chain is pending, a second call does not open another dialog.
        if(autoStudyState == 0){
            StudyDialog.create(getActivity(), getResources().getString(R.string.title_env_study), 2, devUUID);
            autoStudyState = 1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Constants.PROTOCOL_VER == 0){
            targetIdentity.setEnabled(true);
            targetIdentityTv.setText("开");
        }
        // No mode is preselected in addUIObserve, so the group is cleared and rechecked from the
        // model. With no WorkMode decoded yet, both buttons stay unchecked.
        workMode.clearCheck();
        if(model != null){
            if(model.WorkMode != null) {
                workMode.clearCheck();
                workMode.check(model.WorkMode == 2 ? R.id.mode_2 : R.id.mode_3);
            }
        }
    }

    private void addUIObserve() {
        detectionX = root.findViewById(R.id.detection_x);
        detectionXLeft = root.findViewById(R.id.detection_x_left);
        detectionXRight = root.findViewById(R.id.detection_x_right);
        detectionY = root.findViewById(R.id.detection_y);
        protectTime = root.findViewById(R.id.protect_time);
        upRiseTime = root.findViewById(R.id.up_rise_time);
        rfTable = root.findViewById(R.id.rf_table);
        barPosRange = root.findViewById(R.id.bar_pos_range);
        targetIdentity = root.findViewById(R.id.target_identity);
        targetIdentityTv = root.findViewById(R.id.target_identity_tv);
        barPos = root.findViewById(R.id.bar_position);
        barType = root.findViewById(R.id.bar_type);
        workMode = root.findViewById(R.id.work_mode);
        mode2 = root.findViewById(R.id.mode_2);
        mode3 = root.findViewById(R.id.mode_3);

        // SpinViewHandler tells these views apart by the view id carried in arg2.
        detectionX.setHandler(SpinViewHandler);
        detectionXLeft.setHandler(SpinViewHandler);
        detectionXRight.setHandler(SpinViewHandler);
        detectionY.setHandler(SpinViewHandler);
        protectTime.setHandler(SpinViewHandler);
        upRiseTime.setHandler(SpinViewHandler);
        rfTable.setHandler(SpinViewHandler);
        workMode.clearCheck();

        saveDetectionXCar = root.findViewById(R.id.btn_detection_x_car_save);
        btnCarSave = root.findViewById(R.id.btn_car_save);
        saveMode = root.findViewById(R.id.btn_mode_save);
        saveDetectionXLeft = root.findViewById(R.id.btn_detection_x_left_save);
        saveDetectionXRight = root.findViewById(R.id.btn_detection_x_right_save);

        TextView txtWorkMode = root.findViewById(R.id.work_mode_tv);
        TextView txtSpace = root.findViewById(R.id.space_tv);
        TextView txtDetectionXCar = root.findViewById(R.id.txt_detection_x_car);
        TextView txtDetectionXLeft = root.findViewById(R.id.txt_detection_x_left);
        TextView txtDetectionXRight = root.findViewById(R.id.txt_detection_x_right);
        LinearLayout ver_0_list = root.findViewById(R.id.ver_0_list);
        LinearLayout ver_1_list = root.findViewById(R.id.ver_1_list);
        LinearLayout G3Layout = root.findViewById(R.id.g3_layout);
        LinearLayout G4Layout = root.findViewById(R.id.g4_layout);
        LinearLayout G7Layout = root.findViewById(R.id.g7_layout);
        // Protocol 0 hides the left and right distances, the work mode and their save buttons,
        // leaving the single detection width. Protocol 1 hides that width and the ver_0, G3, G4
        // and G7 sections.
        if(Constants.PROTOCOL_VER == 0){
            ver_1_list.setVisibility(View.GONE);
            saveMode.setVisibility(View.GONE);
            btnCarSave.setVisibility(View.GONE);
            saveDetectionXLeft.setVisibility(View.GONE);
            saveDetectionXRight.setVisibility(View.GONE);
            workMode.setVisibility(View.GONE);
            detectionXLeft.setVisibility(View.GONE);
            detectionXRight.setVisibility(View.GONE);
            txtDetectionXLeft.setVisibility(View.GONE);
            txtDetectionXRight.setVisibility(View.GONE);
            txtWorkMode.setVisibility(View.GONE);
            txtSpace.setVisibility(View.GONE);
            targetIdentity.setEnabled(true);
            targetIdentityTv.setText("开");
        }
        else if(Constants.PROTOCOL_VER == 1){
            workMode.setVisibility(View.VISIBLE);
            ver_0_list.setVisibility(View.GONE);
            G3Layout.setVisibility(View.GONE);
            G4Layout.setVisibility(View.GONE);
            G7Layout.setVisibility(View.GONE);

            saveDetectionXCar.setVisibility(View.GONE);
            detectionX.setVisibility(View.GONE);
            txtDetectionXCar.setVisibility(View.GONE);
        }

        saveDetectionY = root.findViewById(R.id.btn_detection_y_save);
        saveProtectTime = root.findViewById(R.id.btn_protect_time_save);
        saveUpriseTime = root.findViewById(R.id.btn_up_rise_time_save);
        saveRfTable = root.findViewById(R.id.btn_rf_table_save);
        saveBarPos = root.findViewById(R.id.btn_bar_position_save);
        saveBarType = root.findViewById(R.id.btn_bar_type_save);
        saveStudyStatic = root.findViewById(R.id.btn_static_study);
        saveStudyDynamic = root.findViewById(R.id.btn_dynamic_study);
        saveStudyEnv = root.findViewById(R.id.btn_env_study);
        btnGetDoorParam = root.findViewById(R.id.btn_get_door_param);
        btnGetBgParam = root.findViewById(R.id.btn_get_bg_param);

        // Protocol 0 has no door noise query. Protocol 1 relabels the two study buttons and the
        // background query and hides the environment study.
        if(Constants.PROTOCOL_VER == 0){
            btnGetDoorParam.setVisibility(View.GONE);

        }else if(Constants.PROTOCOL_VER == 1){
            saveStudyStatic.setText("外部环境学习(门限方式)");
            saveStudyDynamic.setText("外部环境学习(点方式)");
            btnGetBgParam.setText("查询学习噪声点");
            saveStudyEnv.setVisibility(View.GONE);
        }

        fwVersion = root.findViewById(R.id.btn_get_firm_ver);
        btnCarCount = root.findViewById(R.id.btn_get_car_count);
        btnGetSN = root.findViewById(R.id.btn_get_sn);
        btnGetSNBoard = root.findViewById(R.id.btn_get_sn_board);

        saveStudyStatic.setOnClickListener(studyListener);
        saveStudyDynamic.setOnClickListener(studyListener);
        saveStudyEnv.setOnClickListener(studyListener);
        btnGetBgParam.setOnClickListener(studyListener);
        btnGetDoorParam.setOnClickListener(studyListener);

        saveMode.setOnClickListener(this);
        saveDetectionXCar.setOnClickListener(this);
        btnCarSave.setOnClickListener(this);
        saveDetectionXLeft.setOnClickListener(this);
        saveDetectionXRight.setOnClickListener(this);
        saveDetectionY.setOnClickListener(this);
        saveProtectTime.setOnClickListener(this);
        saveUpriseTime.setOnClickListener(this);
        saveRfTable.setOnClickListener(this);
        saveBarPos.setOnClickListener(this);
        saveBarType.setOnClickListener(this);
        fwVersion.setOnClickListener(this);
        btnCarCount.setOnClickListener(this);
        btnGetSN.setOnClickListener(this);
        btnGetSNBoard.setOnClickListener(this);

        // Fires both for user taps and for setChecked in updateUIElement.
        targetIdentity.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                model.ModeCar = isChecked;
                targetIdentityTv.setText(isChecked ? "开":"关");
            }
        });

        // Click listeners, not a group change listener, are used, so only a user tap on a mode
        // changes model.WorkMode. Mode 2 enables the car switch and its save button; mode 3
        // disables them.
        mode2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model.WorkMode = 2;
                targetIdentity.setEnabled(true);
                targetIdentityTv.setText("开");
                btnCarSave.setEnabled(true);
                workMode.check(R.id.mode_2);
            }
        });
        mode3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model.WorkMode = 3;
                targetIdentity.setEnabled(false);
                targetIdentityTv.setText("关");
                btnCarSave.setEnabled(false);
                workMode.check(R.id.mode_3);
            }
        });

        // Spinner positions map to tenths, so position 7 stores 0.7.
        barPosRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                model.BarPositionRange = position / 10f;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        barPos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                model.BarPosition = position == 0 ? "Left" : "Right";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        barType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                model.BarType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // These labels are assigned last; updateUIElement writes to them and runs only after a
        // reply.
        firmVerTv = root.findViewById(R.id.label_firm_ver);
        countCarTv = root.findViewById(R.id.label_car_count);
        SNTv = root.findViewById(R.id.label_sn);
        SNBoardTv = root.findViewById(R.id.label_sn_board);
    }



    private Button saveDetectionXCar;
    private Button btnCarSave;
    private Button saveMode;
    private Button saveDetectionXLeft;
    private Button saveDetectionXRight;
    private Button saveDetectionY;
    private Button saveProtectTime;
    private Button saveUpriseTime;
    private Button saveRfTable;
    private Button saveStudyStatic;
    private Button saveStudyDynamic;
    private Button saveStudyEnv;
    private Button btnGetDoorParam;
    private Button btnGetBgParam;

    private Button fwVersion;
    private Button saveBarPos;
    private Button saveBarType;
    private Button btnCarCount;
    private Button btnGetSN;
    private Button btnGetSNBoard;

    /**
     * Each save button turns the current model value into a codec command and asks for
     * confirmation through confirmSave; nothing is sent from here. The query buttons send at once
     * through sendShortData. Every click is ignored during a pass.
     */
    @Override
    public void onClick(View v) {
        if (sendThreadRun) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_car_save: {
                String car = mCodec.creatSetADCmd(model.ModeCar);
                String tips = model.ModeCar ? "设置区分人车?仅在人、车区分模式有效" :
                        "设置不区分人车?仅在人、车区分模式有效";
                confirmSave(car, tips);
                break;
            }
            case R.id.btn_mode_save: {
                String space = mCodec.creatSetA5Cmd(model.WorkMode);
                String tips = model.WorkMode == 2 ? "设置为人、车两类区分?" :
                        "设置为人、车、非机动车三类区分?";
                confirmSave(space, tips);
                break;
            }
            case R.id.btn_detection_x_car_save: {
                String car = mCodec.creatSetA7Cmd(model.Distance_X_M, model.ModeCar);
                String tips = model.ModeCar ? "设置横向宽度为 "+model.Distance_X_M+"m,"+
                        "区分人/车?":
                        "设置横向宽度为 "+model.Distance_X_M+"m,"+
                                "不区分人/车?";
                confirmSave(car, tips);
                break;
            }
            case R.id.btn_detection_x_left_save: {
                String left = mCodec.creatSetA7Cmd(model.Distance_X_Left_M, "L");
                String tips_left = "设置左侧横向距离为 " + model.Distance_X_Left_M + "m?";
                confirmSave(left, tips_left);
                break;
            }
            case R.id.btn_detection_x_right_save: {
                String right = mCodec.creatSetA7Cmd(model.Distance_X_Right_M, "R");
                String tips_right = "设置右侧横向距离为 " + model.Distance_X_Right_M + "m?";
                confirmSave(right, tips_right);
                break;
            }
            case R.id.btn_detection_y_save: {
                String cmdY = mCodec.creatSetA8Cmd(model.Distance_Y_M);
                String tipsY = "设置纵向距离为 " + model.Distance_Y_M + "m?";
                confirmSave(cmdY, tipsY);
                break;
            }

            case R.id.btn_protect_time_save: {
                // intValue drops the fraction, so 5.7 s is sent and shown as 5 s. An empty command
                // from the codec opens no dialog.
                String cmdTime = mCodec.creatSetTimeCmd("ac ", model.ProtectTime_S.intValue());
                if (!cmdTime.equals("")) {
                    String tipsTime = "落杆时间为 " + model.ProtectTime_S.intValue() + "s?";
                    confirmSave(cmdTime, tipsTime);
                }
                break;
            }
            case R.id.btn_up_rise_time_save: {
                String cmdTime = mCodec.creatSetTimeCmd("af ", model.UpRiseTime_S.intValue());
                if (!cmdTime.equals("")) {
                    String tipsTime = "升杆时间为 " + model.UpRiseTime_S.intValue() + "s?";
                    confirmSave(cmdTime, tipsTime);
                }
                break;
            }
            case R.id.btn_rf_table_save: {
                String cmdRFTable = mCodec.creatSetABCmd(model.RFTable);
                // The RF table byte is shown as its character, so 65 appears as A.
                String tipsRFTable = "确认选择对射设置 " + (char) model.RFTable.byteValue() + " ?";
                confirmSave(cmdRFTable, tipsRFTable);
                break;
            }
            case R.id.btn_bar_position_save: {
                String cmdBarPos = mCodec.creatSetB1Cmd(model.BarPosition, model.BarPositionRange);
                String tipsBarPos = model.BarPosition.equals("Left") ? "设置栏杆方位左偏?" : "设置栏杆方位右偏?";
                confirmSave(cmdBarPos, tipsBarPos);
                break;
            }
            case R.id.btn_bar_type_save: {
                // autoStudyState is reset first so autoStudy can open the environment study. When
                // the codec answers MODE_STUDY instead of a command, no save is confirmed; the
                // environment study opens, and on success the dynamic study follows.
                autoStudyState = 0;
                String cmdBType = mCodec.creatSetBFCmd(model.BarType);
                String tipsBarType = model.BarType == 0 ? "设置为直杆?\n若栅栏杆切换为直杆，将清除栅栏杆参数":
                        "设置为栅栏杆?";
                if (cmdBType.equals(MODE_STUDY)) {
                    autoStudy();
                } else {
                    confirmSave(cmdBType, tipsBarType, "");
                }
                break;
            }
            case R.id.btn_get_firm_ver:
                sendShortData("c0 00");                   // 获取固件版本
                break;
            case R.id.btn_get_car_count:
                sendShortData("b9 00");                   // 获取停车计数
                break;
            case R.id.btn_get_sn:
            // Both serial number buttons send the same query.
            case R.id.btn_get_sn_board:
                sendShortData("c0 08");                   // 获取SN号
                break;
        }
    }

    // 发送短指令
    private void sendShortData(String cmd) {
        // With no service the command is dropped silently. When disconnected the user gets a
        // connect hint, and exceptions from send are logged and not passed on.
        if (nioService == null)
            return;
        if (nioService.isConnected()) {
            try {
                nioService.send(cmd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastCompat.makeText(RadarApp.AppContext, R.string.info_connect_please, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles a protocol 1 noise result and shows how many values it held.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoiseReceivedEventVer1(NoiseReceivedEventVer1 msg){
        // Marking receipt first keeps setCheckNoiseRunnable from showing a second retry dialog
        // when the window ends.
        receivedNoiseReceivedEvent = true;
        // On an unfinished result the buttons stay disabled until setCheckNoiseRunnable runs at
        // the end of the window.
        if(!msg.isFinished()){
            ShowRetryDialog();
            return;
        }
        BackPointBean[] backPointBeans = msg.getBackPointNoise();
        Double[] doorNoise = msg.getDoorNoise();
        int total = 0;
        // The back point list is rebuilt with one row per array entry. Null entries become blank
        // rows, and only non-null entries count toward total.
        if(backPointBeans != null){
            backPointNoiseList.clear();
            for (BackPointBean b : backPointBeans){
                if(b == null){
                    backPointNoiseList.add(new BackPointBean());
                }else{
                    total ++;
                    backPointNoiseList.add(new BackPointBean(b.getRange(), b.getAngle(), b.getElevation()));
                }
            }
            backPointTableAdapter.notifyDataSetChanged();
        }
        if (doorNoise != null){
            doorList.clear();
            int p = 0;
            // Rows start every eight values. Starts 0 to 104 give 14 rows of eight, the row at 112
            // takes indices 112 to 114, and the row at 120 is blank: 16 rows and 115 values. With
            // 10 back points the dialog therefore reports 125.
            while (p < 128){
                NoiseItem nItem;
                if(p < 105){
                    nItem = new NoiseItem(new Double[]{doorNoise[p],doorNoise[p + 1],doorNoise[p + 2],doorNoise[p + 3],
                            doorNoise[p + 4],doorNoise[p + 5],doorNoise[p + 6],doorNoise[p + 7]});
                    total += 8;
                }else if(p == 112){
                    nItem = new NoiseItem(new Double[]{doorNoise[p],doorNoise[p + 1],doorNoise[p + 2],null,null,null,null,null});
                    total += 3;
                }else {
                    nItem = new NoiseItem();
                }
                doorList.add(nItem);
                p += 8;
            }
            doorAdapter.notifyDataSetChanged();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.label_title_noise_received);
        builder.setMessage("收到"+total+"个噪声值");
        builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
        // Collection stops and the buttons are enabled at once; the pending setCheckNoiseRunnable
        // repeats these steps later without a dialog.
        mCodec.setCheckNoise(false);
        btnGetBgParam.setEnabled(true);
        btnGetDoorParam.setEnabled(true);
    }

    /**
     * Clears the lists, fills them with blank rows and shows the retry notice. For protocol 0 each
     * of the 16 blank items is shared by all three lists. Protocol 1 gets 64 back point rows and
     * 16 door rows.
     */
    private void ShowRetryDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(Constants.PROTOCOL_VER == 0) {
            builder.setTitle(R.string.label_title_noise_received);
            inList.clear();
            exList.clear();
            udList.clear();
            for (int i = 0; i < 128; i += 8) {
                NoiseItem blankItem = new NoiseItem();
                inList.add(blankItem);
                exList.add(blankItem);
                udList.add(blankItem);
            }
            interAdapter.notifyDataSetChanged();
            exterAdapter.notifyDataSetChanged();
            updownAdapter.notifyDataSetChanged();
        }else if(Constants.PROTOCOL_VER == 1){
            builder.setTitle("噪声查询");
            backPointNoiseList.clear();
            doorList.clear();
            for (int i = 0; i < 64; i++){
                backPointNoiseList.add(new BackPointBean());
            }
            backPointTableAdapter.notifyDataSetChanged();
            for (int i = 0; i < 128; i += 8) {
                doorList.add(new NoiseItem());
            }
            doorAdapter.notifyDataSetChanged();
        }
        builder.setMessage(R.string.label_noise_retry_notice);
        builder.setPositiveButton(R.string.btn_confirm, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Handles a protocol 0 noise result, which carries three tables of 128 values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoiseReceivedEvent(NoiseReceivedEvent msg){
        receivedNoiseReceivedEvent = true;
        // The lists are emptied before the finished check; on an unfinished result ShowRetryDialog
        // refills them with blank rows.
        inList.clear();
        exList.clear();
        udList.clear();
        if(!msg.isFinished()){
            ShowRetryDialog();
            return;
        }
        int[] inter = msg.getInterNoise();
        int[] exter = msg.getExterNoise();
        int[] updown = msg.getUpDownNoise();
        int p = 0;
        // Each array needs at least 128 entries. Row k holds entries 8k to 8k+7, giving 16 rows
        // per table.
        while (p < 128){
            inList.add(new NoiseItem(new int[]{inter[p],inter[p + 1],inter[p + 2],inter[p + 3],inter[p + 4],inter[p + 5],inter[p + 6],inter[p + 7]}));
            exList.add(new NoiseItem(new int[]{exter[p],exter[p + 1],exter[p + 2],exter[p + 3],exter[p + 4],exter[p + 5],exter[p + 6],exter[p + 7]}));
            udList.add(new NoiseItem(new int[]{updown[p],updown[p + 1],updown[p + 2],updown[p + 3],updown[p + 4],updown[p + 5],updown[p + 6],updown[p + 7]}));
            p += 8;
        }

        interAdapter.notifyDataSetChanged();
        exterAdapter.notifyDataSetChanged();
        updownAdapter.notifyDataSetChanged();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.label_title_noise_received);
        builder.setMessage(R.string.label_noise_received_notice);
        builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

        mCodec.setCheckNoise(false);
        btnGetBgParam.setEnabled(true);
        btnGetDoorParam.setEnabled(true);
    }

    /**
     * Opens a SAVEONE confirm dialog with the command and an optional second command; the
     * two-argument form passes an empty second command.
     */
    private void confirmSave(String cmd, String tips){
        confirmSave(cmd, tips, "");
    }

    private void confirmSave(String cmd, String tips,String cmd2){
        ConfirmDialog.create(getActivity(), getResources().getString(R.string.title_confirm_save),
                tips, userName, ConfirmDialog.SAVEONE, cmd, cmd2);
    }

    /**
     * Sends "bf 00": 800 ms after a single command, refreshDelayMS after a full save pass, and
     * 1500 ms after a back-to-work request.
     */
    Runnable saveToFlashRunnable = new Runnable() {
        @Override
        public void run() {
            nioService.send("bf 00");
        }
    };

    /**
     * Ignored during a pass, without a service, or when not connected; in the last case no hint is
     * shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceSaveConfig(DeviceSaveConfigEvent msg) {
        if (sendThreadRun) {
            return;
        }

        if(nioService == null){
            return;
        }
        if (nioService.isConnected()) {
            final String cmd = msg.getCommand();
            // "All" runs the whole command list in save mode through doRefresh instead of sending
            // a single command.
            if (cmd.equals("All")) {
                sendFunc = SendFunc.save;
                doRefresh();
            } else {
                save_one_ok = false;
                // The reset command gets no "bf 00" follow-up, and its verdict is logged as
                // ResetDevice.
                if(cmd.equals("bf ff")){
                    resetCmdSend = true;
                }else {
                    // Posted before the send but delayed 800 ms, so "bf 00" follows the setting
                    // command.
                    SaveOneHandler.postDelayed(saveToFlashRunnable, 800);
                }
                sendShortData(cmd);
                // After saveOneTimeOut (7000 ms) the verdict is taken from save_one_ok as it
                // stands then. A successful DeviceUpDataFlashEvent must arrive within that time
                // for the save to count.
                SaveOneHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SaveOneHandler.obtainMessage(0,save_one_ok?1:0,resetCmdSend?1:0, cmd).sendToTarget();
                    }
                }, saveOneTimeOut);
            }
        }
    }

    /**
     * Sends the static study command, logs it locally and posts a record to "/Record". The log
     * type is StaticStudy under protocol 0 and DoorStudy under protocol 1. Under any other version
     * neither the local log nor the logType parameter is written.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStaticStudyStart(StaticStudyStartEvent msg) {
        if (nioService == null) {
            return;
        }
        if (nioService.isConnected()) {
            nioService.send(CMD_STUDY_STATIC);
            Map<String, String> params = new HashMap<>();
            if(Constants.PROTOCOL_VER == 0){
                LoggerWrap.i("StaticStudy", userName, devUUID, Utils.getChinaTime(), "");
                params.put("logType", "StaticStudy");
            }else if(Constants.PROTOCOL_VER == 1){
                LoggerWrap.i("DoorStudy", userName, devUUID, Utils.getChinaTime(), "");
                params.put("logType", "DoorStudy");
            }
            params.put("userID", userName);
            params.put("MacAddr", devUUID);
            HttpUtils.post(params, "/Record");
        }
    }

    /**
     * Only stores the result; SaveOneHandler reads it when its delayed message arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceUpDataFlash(DeviceUpDataFlashEvent event) {
        save_one_ok = event.isSuccess();
    }

    /**
     * Same pattern as onStaticStudyStart for the dynamic study, with a single log type for every
     * protocol version.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicStudyStart(DynamicStudyStartEvent msg) {
        if (nioService == null) {
            return;
        }
        if (nioService.isConnected()) {
            nioService.send(CMD_STUDY_DYNAMIC);
            LoggerWrap.i("DynamicStudy", userName, devUUID, Utils.getChinaTime(), "");
            Map<String, String> params = new HashMap<>();
            params.put("logType", "DynamicStudy");
            params.put("userID", userName);
            params.put("MacAddr", devUUID);
            HttpUtils.post(params, "/Record");
        }
    }

    /**
     * Sends "aa 00" and records BackToWork both in the local log and on the server; it does
     * nothing when no device is connected.
     */
    Runnable backToWorkRunnable = new Runnable() {
        @Override
        public void run() {
            if(nioService == null){
                return;
            }
            if(nioService.isConnected()){
                nioService.send("aa 00");
                LoggerWrap.i("BackToWork", userName, devUUID, Utils.getChinaTime(),"");
                Map<String, String> params = new HashMap<>();
                params.put("logType", "BackToWork");
                params.put("userID", userName);
                params.put("MacAddr", devUUID);
                HttpUtils.post(params, "/Record");
            }
        }
    };

    Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            if(nioService == null){
                return;
            }
            nioService.isConnected();
        }
    };

    /**
     * Runs on the main thread in this order: "aa 00" at once, "bf 00" after 1500 ms, and a
     * DeviceUpDataFlashEvent(false) after 7000 ms whatever the device answered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestSaveToFlash(RequestSaveToFlashEvent e){
        pb_load_config.post(backToWorkRunnable);
        pb_load_config.postDelayed(saveToFlashRunnable, 1500);
        SaveOneHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new DeviceUpDataFlashEvent(false));
            }
        }, saveOneTimeOut);
    }

    /**
     * Sends the environment study command. It is logged as EnvironmentStudy under protocol 0 and
     * as PointStudy under protocol 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEnvStudyStart(EnvStudyStartEvent msg) {
        if (nioService == null) {
            return;
        }
        if (nioService.isConnected()) {
            nioService.send(CMD_STUDY_ENV);
            Map<String, String> params = new HashMap<>();
            if(Constants.PROTOCOL_VER == 0) {
                LoggerWrap.i("EnvironmentStudy", userName, devUUID, Utils.getChinaTime(), "");
                params.put("logType", "EnvironmentStudy");
            }else if(Constants.PROTOCOL_VER == 1){
                LoggerWrap.i("PointStudy", userName, devUUID, Utils.getChinaTime(), "");
                params.put("logType", "PointStudy");
            }
            params.put("userID", userName);
            params.put("MacAddr", devUUID);
            HttpUtils.post(params, "/Record");
        }
    }

    /**
     * Only protocol 0 reacts. A success continues a pending auto-study into the dynamic study; a
     * failure reopens the dialog for the same study type (2 environment, 1 dynamic, 0 static).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStudyFinishEvent(StudyFinishEvent msg) {

        if(Constants.PROTOCOL_VER == 0) {
            if(msg.isSuccess){
                if(autoStudyState == 1){
                    autoStudyState = 0;
                    StudyDialog.create(getActivity(), getResources().getString(R.string.title_dynamic_study),
                            1, devUUID);
                }
            }else {
                switch (msg.type) {
                    case 2:
                        StudyDialog.create(getActivity(), getResources().getString(R.string.title_env_study),
                                2, devUUID);
                        break;
                    case 1:
                        StudyDialog.create(getActivity(), getResources().getString(R.string.title_dynamic_study),
                                1, devUUID);
                        break;
                    case 0:
                        StudyDialog.create(getActivity(), getResources().getString(R.string.title_static_study),
                                0, devUUID);
                        break;
                }
            }
        }
    }

    /**
     * Posts to the UI thread, so the send thread may call it; it does nothing once the fragment
     * has no activity.
     */
    private void processBarSetVisibility(final int visibility) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb_load_config.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Also does nothing before onCreateView has found the progress bar.
     */
    private void processBarSetProgress(final int progress) {
        FragmentActivity activity = getActivity();
        if (activity == null || pb_load_config == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_load_config.setProgress(progress);
            }
        });
    }

    /**
     * Queued 800 ms after a pass ends, so the bar is already hidden when its progress drops to 0.
     */
    Runnable clearProcessRunnable = new Runnable() {
        @Override
        public void run() {
            processBarSetProgress(0);
        }
    };

    /**
     * Logs use the phone's connected Wi-Fi MAC address, while devUUID is taken from the event only
     * at the end and stored as the current device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnectStateChanged(DeviceConnectStateChangedEvent event) {
        String devIDMac = Utils.getConnectedWifiMacAddress(RadarApp.AppContext);
        String name = Prefs.getInstance(RadarApp.AppContext).getUserName();
        // Every change, connect or disconnect, marks the next pass as the first, so its summary is
        // skipped.
        isFirst = true;

        if (event.isConnected()) {
            LoggerWrap.i("ConnectToDevicve", name, devIDMac, Utils.getChinaTime(), "");

            connectTip.setVisibility(View.GONE);
            refreshBtnSetWorking(true);
            sendFunc = SendFunc.refresh;
            // Before refreshing, the device gets "c2 " followed by Utils.getSecondFrom1900() and a
            // newline; the refresh starts 500 ms later.
            sendShortData("c2 " + Utils.getSecondFrom1900() + "\n");
            pb_load_config.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doRefresh();
                }
            }, 500);
        } else {
            LoggerWrap.i("DisconnectFromDevicve", name, devIDMac, Utils.getChinaTime(), "");
            Map<String, String> params = new HashMap<>();
            params.put("logType", "DisconnectFromDevicve");
            params.put("userID", name);
            params.put("MacAddr", devIDMac);
            HttpUtils.post(params, "/Record");

            connectTip.setVisibility(View.VISIBLE);

            processBarSetVisibility(View.INVISIBLE);
            refreshBtnSetWorking(false);
            saveBtnSetWorking(false);
            stopRefresh();

        }
        // Updated after the branch, so study and save logs from then on carry the event's id.
        this.devUUID = event.getUUID();
        Prefs.getInstance(RadarApp.AppContext).setCurrDev(devUUID);

    }

    /**
     * Stops any running pass before a firmware update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateFirmware(UpdateFirmwareEvent event) {
        this.stopRefresh();
    }

    /**
     * 刷新设置选项
     */
    private synchronized void doRefresh() {
        // A second call during a pass does nothing.
        if (sendThreadRun)
            return;
        isTimeOut = false;
        cmdIdx = 0;
        processBarSetProgress(0);
        processBarSetVisibility(View.VISIBLE);
        // 获取设置
        sendThreadRun = true;
        flag = SendStatus.wait;

        count = 3;
        // SendRunnable picks the pass up within its 200 ms poll, and notifyAll wakes any thread
        // waiting on this fragment. The countdown starts fresh with count at 3.
        notifyAll();
        startCount(mTimeOutHandler);
    }

    /**
     * 发送线程停止
     */
    private synchronized void stopRefresh() {

        // Cancels the countdown and sets restart. updateConfig sees the flag after its current
        // 1000 ms gap, which notifyAll does not cut short, or at once if it is in the untimed
        // wait, and then returns.
        if (timer != null) {
            timer.cancel();
        }
        flag = SendStatus.restart;
        sendThreadRun = false;
        notifyAll();
    }

    /**
     * Sends the commands one at a time on the send thread, holding the monitor except while
     * waiting. Each command gets at least refreshDelayMS, then waits for its reply.
     */
    private synchronized void updateConfig(String[] cmds) {
        if (nioService == null) {
            return;
        }
        if (nioService.isConnected()) {
            for (; cmdIdx < cmds.length; cmdIdx++) {
                byte[] cmd = cmds[cmdIdx].getBytes();
                //Send command string
                nioService.send(cmd);

                // 计时，怠时提醒
                try {
                    // wait releases this object's monitor, so main-thread calls into
                    // syncHandleMessage, doRefresh or stopRefresh do not block during these
                    // 1000 ms; their notifyAll does not shorten them. After it, count goes back
                    // to 3, so each command gets a fresh timeout budget of about four seconds.
                    long until = System.currentTimeMillis() + refreshDelayMS;
                    for (long left = refreshDelayMS; left > 0; left = until - System.currentTimeMillis())
                        wait(left);
                    // 重置超时计数
                    count = 3;
                    // If no reply came within the gap, the thread waits until syncHandleMessage
                    // sets run or stopRefresh sets restart. A silent device ends the wait through
                    // the timer, roughly four seconds after count was reset.
                    if (flag.equals(SendStatus.wait)) {
                        Log.d(TAG, "Waiting for device response.");
                        wait();
                    }
                    // The restart return skips the button re-enabling at the end, leaving that to
                    // the code that called stopRefresh.
                    if (flag.equals(SendStatus.restart)) {
                        if (timer != null)
                            timer.cancel();
                        processBarSetProgress(0);
                        flag = SendStatus.wait;
                        notifyAll();
                        return;
                    }

                    // In save mode each command is logged after its reply, under SaveConfig.
                    if (sendFunc.equals(SendFunc.save)) {
                        LoggerWrap.i("SaveConfig", userName, devUUID, Utils.getChinaTime(), new String(cmd, "UTF-8"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 更新进度条
                try {
                    // Integer progress after each command; with 4 commands it goes 25, 50, 75,
                    // 100.
                    int percent = ((cmdIdx + 1) * 100 / cmds.length);
                    processBarSetProgress(percent);
                    // Back to wait so the next command needs its own reply.
                    flag = SendStatus.wait;
                    if (percent == 100) {
                        // Holds the full bar for 400 ms before the pass ends; this timed wait also
                        // releases the monitor.
                        wait(400);
                    }
                    notifyAll();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            // After a full save, "bf 00" follows the last command by refreshDelayMS.
            if(sendFunc.equals(SendFunc.save)){
                pb_load_config.postDelayed(saveToFlashRunnable, refreshDelayMS);
            }
            // Reached only when every command was sent. The buttons are re-enabled and the
            // countdown stopped on the UI thread.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshBtnSetWorking(false);
                        saveBtnSetWorking(false);
                        if (timer != null)
                            timer.cancel();
                    }
                });
            }

        }
    }

    /**
     * 显示数据
     */
    private synchronized void showSummary() {
        // Runs the dialog on the UI thread and shows nothing if ModeCar was never decoded.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (model.ModeCar == null) {
                    return;
                }
                // Decided on the UI thread when the dialog is built; sendFunc is reset to refresh
                // only afterwards.
                boolean isFinish = sendFunc.equals(SendFunc.save);
                SummaryDialog.create(getActivity(),
                        isFinish,
                        model.ModeCar ? "是" : "否",
                        model.Distance_X_M.toString() + "m",
                        model.Distance_Y_M.toString()  + "m",
                        model.ProtectTime_S.toString() + "s",
                        model.UpRiseTime_S.toString() + "s",
                        Character.toString((char) model.RFTable.byteValue()),
                        (model.BarPosition.equals("Left") ? "左偏 " : "右偏 ") + model.BarPositionRange.toString() + "m",
                        getResources().getStringArray(R.array.type)[model.BarType],
                        model.Distance_X_Left_M.toString() + "m",
                        model.Distance_X_Right_M.toString() + "m",
                        model.WorkMode == 2 ? "人、车两类区分" : "人、车、非机动车三类区分"
                );
                // After a save the dialog shows as finished, and a DeviceUpDataFlashEvent(false)
                // follows saveOneTimeOut later.
                if (isFinish)
                {
                    SaveOneHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new DeviceUpDataFlashEvent(false));
                        }
                    }, saveOneTimeOut);
                }
                sendFunc = SendFunc.refresh;
            }
        });

    }

    /**
     * true disables the button while a pass runs; false enables it.
     */
    private void refreshBtnSetWorking(boolean working){
        refreshConfig.setEnabled(!working);
    }
    private void saveBtnSetWorking(boolean working){
        saveConfig.setEnabled(!working);
    }

    /**
     * Stores the show-data switch in Prefs as soon as it changes; onCreateView reads it back.
     */
    private class ShowConfigData implements Switch.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Prefs.getInstance(RadarApp.AppContext).setShowConfigData(isChecked);
        }
    }
}
