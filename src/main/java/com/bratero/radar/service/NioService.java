/*
 * Holds one TCP connection to a device and routes each non-empty message by mode. In normal mode,
 * text containing TarNum goes to the target handler and the rest to the config handler. An
 * UpdateFirmwareEvent switches to update mode and sends c1; a reply containing XMO starts a thread
 * running the native XmodemSend, and later one-character replies go to ReceiveCallBack. The static
 * methods ending in Native send bytes, restore the watchdog count and post progress through the
 * singleton. A one-second timer ends the update when that count runs out.
 */
package com.bratero.radar.service;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.github.clans.fab.FloatingActionButton;
import com.bratero.radar.R;
import com.bratero.radar.RadarApp;
import com.bratero.radar.dialog.InfoDialog;
import com.bratero.radar.events.DeviceConnectStateChangedEvent;
import com.bratero.radar.events.UpdateFirmwareEvent;
import com.bratero.radar.events.XmodemAbortEvent;
import com.bratero.radar.events.XmodemFinishEvent;
import com.bratero.radar.events.XmodemInfoChangeEvent;
import com.bratero.radar.utils.Prefs;
import com.bratero.radar.utils.Utils;
import com.open.net.client.impl.tcp.nio.NioClient;
import com.open.net.client.structures.BaseClient;
import com.open.net.client.structures.BaseMessageProcessor;
import com.open.net.client.structures.IConnectListener;
import com.open.net.client.structures.TcpAddress;
import com.open.net.client.structures.message.Message;
import com.tao.admin.loglib.FileUtils;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NioService {
    private static final String TAG = "NioService";
    private NioClient mClient = null;
    /**
     * Both handlers are used without null checks in normal mode, so they must be set before the
     * device sends data.
     */
    private Handler mConfigHandler = null;
    private Handler mTargetHandler = null;
    /**
     * Used by the connect listener and the debug toasts without checks; set it before connecting
     * or turning on the debug preference.
     */
    private FragmentActivity mActivity;
    /**
     * Chooses the routing branch in onReceiveMessages; onUpdateFirmware sets firmwareUpdate, and
     * the update thread or the watchdog sets normal again.
     */
    private ServiceState state = ServiceState.normal;
    private Thread updateThread;

    enum ServiceState{
        normal,
        firmwareUpdate
    }

    static {
        // If the library cannot be loaded, the first use of this class throws UnsatisfiedLinkError
        // and no instance can be created.
        System.loadLibrary("xmodem");
    }

    /**
     * Replaced on each newInstance call; onUpdateFirmware and the static Native methods all send
     * through whichever instance it holds.
     */
    private static NioService service = null;//单例服务对象

    private static final int TIMEOUT = 110;

    /**
     * Set once XMO arrives and a path exists; while it is true, one-character messages go to the
     * native receiver and received text is not logged.
     */
    private boolean readyToUpdate = false;

    private Timer timer = new Timer();

    /**
     * Ticks remaining; the watchdog decrements it each second, and inByteNative,
     * startFirmwareUpdate and the timeout branch restore it to TIMEOUT.
     */
    private int timerCount = TIMEOUT;

    /**
     * Hands one received character to the native transfer; the watchdog also passes 0x5555 through
     * it.
     */
    private native void ReceiveCallBack(int c);

    /**
     * Called on the update thread with the whole file; a negative return is posted as an abort and
     * any other as a finish.
     */
    private native int XmodemSend(byte[] Firmware, int len);

    private BaseMessageProcessor mMessageProcessor = new BaseMessageProcessor() {

        @Override
        public void onReceiveMessages(BaseClient client, LinkedList<Message> messageQueue) {

            Message message;
            for (int i = 0; i < messageQueue.size(); i++) {
                message = messageQueue.get(i);
                final String rawData = new String(message.data, message.offset, message.length);

                if(rawData.equals("")){
                    continue;
                }

                //根据UI当前所处的状态将数据发送到对应的处理函数
                if(state.equals(ServiceState.normal)){//是否处于普通工作状态，如果是将数据转发给相应的handler
                    // Target data is sent with what 1 and config data with what 0, with the raw
                    // string as obj.
                    if(rawData.contains("TarNum"))//如果Json串包含TarNum关键字则将数据转给目标数据Handler
                        mTargetHandler.obtainMessage(1, 0, 0, rawData).sendToTarget();
                    else
                        mConfigHandler.obtainMessage(0, 0, 0, rawData).sendToTarget();
                }else if(state.equals(ServiceState.firmwareUpdate) ){//当前处于固件升级状态则将数据转发给升级操作
                    if(!readyToUpdate){//没用为准备好进行更新则判断设备是否已经准备好升级
                        // If the path is empty, startFirmwareUpdate returns without setting
                        // readyToUpdate, so a later XMO reply tries the start again.
                        if(rawData.length()>0 && rawData.contains("XMO"))
                            startFirmwareUpdate();
                    }else {
                        // Only one-character messages reach the native side; longer text during
                        // the transfer is not forwarded.
                        if(rawData.length()==1){
                            Log.d(TAG,rawData);
                            ReceiveCallBack(rawData.charAt(0));
                        }
                    }

                    if(Prefs.getInstance(RadarApp.AppContext).getShowConfigData()){
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastCompat.makeText(mActivity,"App receive:"+rawData,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }
                //UI当前不处于升级状态则将所有接受到的字符串都输入到DEBUG日志,否则升级状态的输入通通不输入debug日志
                if(readyToUpdate) {
                    char[] hexDigits = "0123456789ABCDEF".toCharArray();

                    byte[] bytes = rawData.getBytes();
                    StringBuilder hex = new StringBuilder(bytes.length * 2);

                    for (byte byt : bytes) {
                        hex.append(hexDigits[(byt & 0xf0) >> 4]);
                        hex.append(hexDigits[byt & 0x0f]);
                    }
                } else {
                    Log.d(TAG, "Receive:" + rawData);
                }
            }
        }
    };

    private IConnectListener mConnectResultListener = new IConnectListener() {
        @Override
        public void onConnectionSuccess() {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatingActionButton fab = mActivity.findViewById(R.id.fab_action_connect);
                    fab.setImageResource(R.drawable.ic_connect_off_24);
                    fab.setLabelText(mActivity.getResources().getString(R.string.action_disconnect));
                    // The Wi-Fi MAC identifies the device, both in the posted event and as the key
                    // for its stored location.
                    String connectedMac = Utils.getConnectedWifiMacAddress(mActivity.getBaseContext());
                    EventBus.getDefault().post(new DeviceConnectStateChangedEvent(true, connectedMac));
                    ToastCompat.makeText(mActivity, R.string.info_connect_dev_succss, Toast.LENGTH_SHORT).show();

                    //判断本次连接是否为首次连接，如果是则弹出提示让用户选择当前设备安放位置
                    if(!Prefs.getInstance(mActivity.getBaseContext()).containsDevLoc(connectedMac)){
                        InfoDialog .create(mActivity,
                                mActivity.getResources().getString(R.string.title_confirm_info),connectedMac);
                    }
                }
            });
        }

        @Override
        public void onConnectionFailed() {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatingActionButton fab = mActivity.findViewById(R.id.fab_action_connect);
                    fab.setImageResource(R.drawable.ic_connect_on_24);
                    fab.setLabelText(mActivity.getResources().getString(R.string.action_connect));
                    EventBus.getDefault().post(new DeviceConnectStateChangedEvent(false, "UnknowDevice"));
                    ToastCompat.makeText(mActivity, R.string.info_connect_dev_failed, Toast.LENGTH_SHORT).show();

                }
            });
        }
    };

    public void setActivity(FragmentActivity activity){
        mActivity = activity;
    }

    public void setConfigHandler(Handler handler){
        mConfigHandler = handler;
    }

    public void setTargetHandler(Handler handler){
        mTargetHandler = handler;
    }

    public void setServerAddress(String ip, int port) {
        if (mClient != null)
            mClient.setConnectAddress(new TcpAddress[]{new TcpAddress(ip, port)});
    }

    public void connectToDevice() {
        if (mClient != null)
            mClient.connect();
    }

    public void disConnectToDevice() {
        if (mClient != null)
            mClient.disconnect();
    }

    /**
     * All three send overloads drop data silently while disconnected, so a caller gets no error
     * for a lost byte.
     */
    public void send(byte c){
        if (mMessageProcessor != null && mClient != null && mClient.isConnected()) {
            byte[] chardata = new byte[1];
            chardata[0] = c;
            mMessageProcessor.send(mClient, chardata);
        }
    }

    public void send(String data) {
        if (mMessageProcessor != null && mClient != null && mClient.isConnected()) {
            mMessageProcessor.send(mClient, data.getBytes());
        }
    }

    public void send(byte[] chardata) {
        if (mMessageProcessor != null && mClient != null && mClient.isConnected()) {
            mMessageProcessor.send(mClient, chardata);
        }
    }

    public boolean isConnected() {
        if (mClient != null)
            return mClient.isConnected();
        return false;
    }

    /**
     * Replaces the singleton; each call also builds a new client and registers the new object with
     * EventBus.
     */
    public static NioService newInstance(){
        service = new NioService();
        return service;
    }

    public static NioService getInstance() {
        return service;
    }

    public NioService(){
        EventBus.getDefault().register(this);

        // Field initializers run before the constructor body, so the processor and listener are
        // already built here.
        mClient = new NioClient(mMessageProcessor, mConnectResultListener);
        timerCount = TIMEOUT;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateFirmware(UpdateFirmwareEvent event) {
        // Routing switches to update mode before c1 is sent, so the device's reply is not handed
        // to the config handler. The path is stored first too: the reply can arrive on the read
        // thread before send returns, and without a path the transfer would not start.
        readyToUpdate = false;
        state = ServiceState.firmwareUpdate;
        FirmwareFilePath = event.getPath();
        // Sent through the singleton rather than through this object, so the two must be the same
        // instance.
        service.send("c1");//发送字符串命令通知设备准备进行固件升级
    }

    /**
     * Empty means nothing to send; onUpdateFirmware sets it, and it is cleared when the transfer
     * ends, the file cannot be read or the watchdog times out.
     */
    private String FirmwareFilePath = "";

    /**
     * Runs on updateThread: reads the file, runs the transfer, then returns to normal mode on
     * either outcome.
     */
    Runnable startUpdate = new Runnable() {
        @Override
        public void run() {

            byte[] result;

            result = FileUtils.readFirmware(FirmwareFilePath);

            if(result != null) {
                // Whole KiB, truncated: a 5000-byte file gives 4, which infoUpdateNative uses as
                // its divisor for progress.
                FirmwareFileSize = result.length / 1024;
                Log.d(TAG, "Start Xmodem Send.");
                int ret = XmodemSend(result, result.length);
                timer.cancel();
                Log.d(TAG, "Xmodem Send return: " + ret);
                FirmwareFilePath = "";
                FirmwareFileSize = 0;
                readyToUpdate = false;
                state = ServiceState.normal;

                if(ret < 0)
                    EventBus.getDefault().post(new XmodemAbortEvent(ret));
                else
                    EventBus.getDefault().post(new XmodemFinishEvent(ret));

            }else{
                // An unreadable file restores normal mode without posting an abort or finish
                // event.
                Log.d(TAG, "Can not read this file.");
                timer.cancel();
                FirmwareFilePath = "";
                readyToUpdate = false;
                state = ServiceState.normal;
            }

            Log.d(TAG, "UpdateThread finished.");
        }
    };

    /**
     * Ticks every second from now on a new timer, until the transfer ends. When the count drops
     * below zero it sends 0x5555 to the native code, returns to the normal state and restores the
     * count.
     */
    private void startCount(){
        // A fresh Timer each time, since a cancelled Timer rejects further scheduling.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The same lock as inByteNative, so a reset is not lost to this decrement.
                synchronized (timer) {
                    timerCount--;
                    // Starting from 110, the count reaches -1 on the 111th tick, about 110 seconds
                    // after the last reset.
                    if (timerCount < 0) {
                        ReceiveCallBack(0x5555);
                        timer.cancel();
                        state = ServiceState.normal;
                        readyToUpdate = false;
                        FirmwareFilePath = "";
                        timerCount = TIMEOUT;
                        Log.d(TAG, "Receive time out");
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Does nothing without a path. Otherwise it marks ready first, so the following
     * single-character messages reach the native code, then starts the watchdog and the thread.
     */
    private void startFirmwareUpdate(){
        updateThread = null;

        if(FirmwareFilePath.equals(""))
            return;

        readyToUpdate = true;
        timerCount = TIMEOUT;
        startCount();
        // A separate thread lets onReceiveMessages return, so later one-character replies can
        // still reach ReceiveCallBack while XmodemSend runs.
        updateThread = new Thread(startUpdate);
        updateThread.start();
        Log.d(TAG, "UpdateThread start.");
    }

    private static int FirmwareFileSize = 0;

    /**
     * Sends one byte through the singleton; the cast keeps only the low 8 bits, so 0x1FF goes out
     * as 0xFF.
     */
    private static void outByteNative(int c){
        if(Prefs.getInstance(RadarApp.AppContext).getShowConfigData()){
            NioService.getInstance().mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.makeText(NioService.getInstance().mActivity,"app send:"+c,Toast.LENGTH_SHORT).show();
                }
            });
        }

        service.send((byte)c);
    }

    /**
     * Restores the full TIMEOUT budget, pushing the watchdog back by roughly 110 seconds from now.
     */
    private static void inByteNative(){
        synchronized (getInstance().timer) {
            getInstance().timerCount = TIMEOUT;
            return;
        }
    }

    private static void outBytesNative(byte[] buffer,int len){
        if(Prefs.getInstance(RadarApp.AppContext).getShowConfigData()){

            NioService.getInstance().mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.makeText(NioService.getInstance().mActivity,"app send:"+len+"bytes",Toast.LENGTH_SHORT).show();
                }
            });
        }

        service.send(buffer);
    }

    private static void infoUpdateNative(int num){
        // The float cast avoids integer division: with FirmwareFileSize 200 and num 50 this gives
        // 25.0, where int division would give 0 before the multiply.
        float percent = (float)num / FirmwareFileSize * 100;
        String info = String.format("%.0f", percent);
        // Type 0 marks progress; the text rounds while the int truncates, so 42.6 gives 43% and
        // 42.
        EventBus.getDefault().post(new XmodemInfoChangeEvent(info + "%",0,(int)percent));
    }

}
