/*
 * Drives the firmware update screen. It lets the user pick a file through the system picker,
 * confirm the update, and then hand the file path off by posting UpdateFirmwareEvent; the transfer
 * itself runs elsewhere. Progress, abort and finish come back as EventBus events handled on the
 * main thread. These update a circular progress bar and info text and unlock the buttons and
 * activity paging that were locked when the update was confirmed. The firmware path and the
 * current version are read from static fields in Constants, shared with the rest of the app. The
 * version is requested with "c0 00" and displayed when FirmwareVerReceivedEvent arrives. The
 * fragment subscribes to events in onCreate, before its views exist, so handlers can run while the
 * view fields are still null.
 */
package com.bratero.radar.ui.upgradeFragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.bratero.radar.Constants;
import com.bratero.radar.MainActivity;
import com.bratero.radar.R;
import com.bratero.radar.RadarApp;
import com.bratero.radar.events.FirmwareVerReceivedEvent;
import com.bratero.radar.events.UpdateFirmwareEvent;
import com.bratero.radar.events.XmodemAbortEvent;
import com.bratero.radar.events.XmodemFinishEvent;
import com.bratero.radar.events.XmodemInfoChangeEvent;
import com.bratero.radar.service.NioService;
import com.bratero.radar.ui.BaseFragment;
import com.bratero.radar.utils.LoggerWrap;
import com.bratero.radar.utils.Prefs;
import com.bratero.radar.utils.Utils;
import com.tao.admin.loglib.FileUtils;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpgradeFragment extends BaseFragment {
    private UpgradeViewModel upgradeViewModel;

    private TextView verTv;
    private TextView infoTv;
    private TextView pathTv;
    private CircleProgressBar progressBar;
    private LinearLayout progressBarContiner;
    private Button btnSelectFirware;
    private Button btnDoUpdate;
    private Button btnRefreshVer;

    private NioService nioService;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nioService = ((MainActivity)getActivity()).getNioService();
        // Registration is tied to onCreate/onDestroy rather than to the view lifecycle.
        // Subscribers can therefore fire when no view has been created yet.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {
        upgradeViewModel = ViewModelProviders.of(this).get(UpgradeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_upgrade, container, false);

        progressBar = root.findViewById(R.id.circle_progress_bar);
        progressBar.setProgressFormatter(new MyProgressFormatter());
        progressBarContiner = root.findViewById(R.id.progress_bar_continer);
        // Deferred until after layout, so the container has real dimensions. The bar becomes a
        // square 80% of the container's shorter side; for example, 500×400 gives min 400 and a
        // side of 320. It stays hidden until this resize runs.
        root.post(new Runnable() {
            @Override
            public void run() {
                int min = Math.min(progressBarContiner.getWidth(), progressBarContiner.getHeight());
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
                layoutParams.width = layoutParams.height = min * 8 / 10;
                progressBar.setLayoutParams(layoutParams);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        verTv = root.findViewById(R.id.label_current_ver);
        infoTv = root.findViewById(R.id.label_firmware_update_info);
        pathTv = root.findViewById(R.id.label_new_firmware_path);
        btnSelectFirware = root.findViewById(R.id.btn_firmware_select);
        btnDoUpdate = root.findViewById(R.id.btn_do_firmware_update);
        btnRefreshVer = root.findViewById(R.id.btn_refresh_ver);
        // Hidden until an update is confirmed or a transfer event arrives.
        infoTv.setVisibility(View.INVISIBLE);
        btnDoUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nioService == null){
                    return;
                }
                if(nioService.isConnected()) {
                    // Constants.FIRMWARE_PATH is read when the button is pressed, not when the
                    // file was chosen. Whatever value the shared field holds at this moment is
                    // used.
                    final String path = Constants.FIRMWARE_PATH;
                    if(path == null || path.length()==0) {
                        ToastCompat.makeText(
                                RadarApp.AppContext, R.string.info_select_please,
                                Toast.LENGTH_SHORT
                        ).show();
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.label_title_confirm_update);
                    //设置对话框消息
                    builder.setMessage(R.string.label_confirm_update_notice);
                    //添加按钮：确认，并设置监听
                    builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Buttons and paging are locked before the length check and unlocked
                            // again when the file is refused.
                            setBtnEnable(false);
                            infoTv.setVisibility(View.VISIBLE);
                            infoTv.setText(R.string.info_wait_response);
                            long length = FileUtils.getFirmwareLength(path);
                            // Accepts 1 to 3,000,000 bytes. A length of 0 or 3,000,001 is refused
                            // and restores the UI. On success the buttons stay locked until
                            // onXmodemAbort or onXmodemFinish re-enables them.
                            if(length > 0 && length <= 3000000L) {
                                EventBus.getDefault().post(new UpdateFirmwareEvent(path));
                            }else{
                                setBtnEnable(true);
                                setInfo("");
                                ToastCompat.makeText(
                                        RadarApp.AppContext,R.string.info_firmware_error,
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    });
                    //添加按钮：取消，并设置监听
                    builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    //显示对话框
                    builder.show();
                }else{
                    ToastCompat.makeText(
                            RadarApp.AppContext, R.string.tip_connect,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        });
        btnSelectFirware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nioService == null){
                    return;
                }
                if(nioService.isConnected()) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // The picker is launched on the activity, not the fragment, so the result goes
                    // to the activity's onActivityResult under request code 1.
                    getActivity().startActivityForResult(intent, 1);
                }else{
                    ToastCompat.makeText(
                            RadarApp.AppContext, R.string.tip_connect,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        });
        btnRefreshVer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nioService == null){
                    return;
                }
                if(nioService.isConnected()){
                    sendShortData("c0 00");
                }else{
                    ToastCompat.makeText(
                            RadarApp.AppContext, R.string.tip_connect,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        });
        return root;
    }

    public static UpgradeFragment newInstance() {
        return new UpgradeFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Queries the device only while no version is cached. Once Constants.FIRMWARE_VERSION is
        // non-empty, later starts show no new request.
        if(Constants.FIRMWARE_VERSION.equals("")) {
            sendShortData("c0 00");
        }
    }
    /**
     * A null service makes this a silent no-op. Exceptions from send are printed and swallowed, so
     * callers get no failure signal.
     */
    private void sendShortData(String text){
        if(nioService == null){
            return;
        }
        if(nioService.isConnected()) {
            try {
                nioService.send(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            ToastCompat.makeText(
                    RadarApp.AppContext,R.string.info_connect_please,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Both overloads skip work before the view is inflated and always make the line visible.
     * setInfo("") therefore leaves an empty but visible line rather than hiding it.
     */
    private void setInfo(String str){
        if(infoTv != null){
            infoTv.setVisibility(View.VISIBLE);
            infoTv.setText(str);
        }
    }
    private void setInfo(int resId){
        if(infoTv != null){
            infoTv.setVisibility(View.VISIBLE);
            infoTv.setText(resId);
        }
    }

    /**
     * Along with the three buttons, it toggles the activity's paging: disabling the buttons
     * disables paging, and re-enabling them restores it. The activity is found through
     * btnDoUpdate, so that view must be attached to MainActivity.
     */
    private void setBtnEnable(boolean enabled){
        btnDoUpdate.setEnabled(enabled);
        btnSelectFirware.setEnabled(enabled);
        btnRefreshVer.setEnabled(enabled);
        ((MainActivity)Utils.getActivityFromView(btnDoUpdate)).setPagingDisable(!enabled);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXmodemInfoChange(XmodemInfoChangeEvent event) {
        // Type 0 carries a progress value. Any other type carries text for pathTv. Both clear the
        // info line but leave it visible. Events that come before onCreateView has bound the views
        // are dropped.
        if(progressBar == null){
            return;
        }
        if(event.getType() == 0) {
            setInfo("");
            progressBar.setProgress(event.getProgress());
        }else{
            setInfo("");
            pathTv.setText(event.getInfo());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXmodemAbort(XmodemAbortEvent event) {
        // Only codes -1 to -4 are handled. Any other value leaves msg empty, so no dialog appears
        // and the buttons keep their current enabled state.
        String msg = "";
        switch (event.getValue()){
            case -2:
                msg = getResources().getString(R.string.xmodem_error_sync);
                setInfo(R.string.xmodem_error_sync);
                setBtnEnable(true);
                progressBar.setProgress(0);
                break;
            case -3:
                msg = getResources().getString(R.string.xmodem_error_rec_timeout);
                setInfo(R.string.xmodem_error_rec_timeout);
                setBtnEnable(true);
                progressBar.setProgress(0);
                break;
            case -4:
                msg = getResources().getString(R.string.xmodem_error_xmit);
                setInfo(R.string.xmodem_error_xmit);
                setBtnEnable(true);
                progressBar.setProgress(0);
                break;
            case -1:
                msg = getResources().getString(R.string.xmodem_error_cancel);
                setInfo(R.string.xmodem_error_cancel);
                setBtnEnable(true);
                progressBar.setProgress(0);
                break;
        }
        if(!msg.equals("")) {
            // The same text is shown both inline in infoTv and in this dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.label_title_firmware_update_error);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXmodemFinish(XmodemFinishEvent event) {
        ToastCompat.makeText(RadarApp.AppContext,R.string.xmodem_send_complete,
                Toast.LENGTH_SHORT).show();
        // Logs the user name, the connected Wi-Fi MAC, the time and whatever
        // Constants.FIRMWARE_VERSION holds when the event arrives.
        LoggerWrap.i("FirmwareUpdate",
                Prefs.getInstance(RadarApp.AppContext).getUserName(),
                Utils.getConnectedWifiMacAddress(RadarApp.AppContext), Utils.getChinaTime(), Constants.FIRMWARE_VERSION);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.label_title_firmware_update_finish);
        builder.setMessage(R.string.label_firmware_update_finish_notice);
        builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
        // Resets the bar and unlocks the UI only after the dialog is shown. show() does not block,
        // so this happens at once.
        progressBar.setProgress(0);
        setBtnEnable(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareVerReceived(FirmwareVerReceivedEvent event) {
        if(verTv != null){
            // The event's contents are ignored and the shared constant is read instead, so whoever
            // posts the event must set Constants.FIRMWARE_VERSION first.
            verTv.setText(Constants.FIRMWARE_VERSION);
        }
    }

    /**
     * Shows progress as a whole-number percentage, truncated rather than rounded. For example,
     * progress 37 of max 200 gives 18.5, which is shown as "18%".
     */
    private static final class MyProgressFormatter implements CircleProgressBar.ProgressFormatter {

        private static final String DEFAULT_PATTERN = "%d%%";

        @Override
        public CharSequence format(int progress, int max) {
            float result = (float) progress / max * 100;
            return String.format(DEFAULT_PATTERN, (int)result);
        }
    }
}
