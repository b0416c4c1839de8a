/*
 * Shows the radar scan screen and turns its three buttons into device commands: start and stop
 * send command strings through the activity's NioService, while pause only freezes the two scan
 * views. Decoded target data goes the other way: the service delivers raw text to mTargetHandler,
 * which uses Codec to decode it and posts the targets on EventBus. The fragment shares the
 * NioService instance with MainActivity and registers its handler with it once, in onCreate. If
 * the activity has no service at that point, every button press is ignored for the life of the
 * fragment.
 */
package com.bratero.radar.ui.scanFragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.bratero.radar.MainActivity;
import com.bratero.radar.R;
import com.bratero.radar.RadarApp;
import com.bratero.radar.data.Codec;
import com.bratero.radar.data.Target;
import com.bratero.radar.events.FindTargetsEvent;
import com.bratero.radar.service.NioService;
import com.bratero.radar.ui.BaseFragment;
import com.bratero.radar.ui.view.ScanTextView;
import com.bratero.radar.ui.view.ScanView;

import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;

public class ScanFragment extends BaseFragment implements View.OnClickListener {
    private ScanViewModel scanViewModel;

    private ScanView scanView;
    private ScanTextView scanTextView;
    private Button btnStartScan;

    private Codec mCodec;
    private NioService nioService;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is fetched once here. A null result leaves nioService null, so onClick and
        // stopScanRunnable silently return for the rest of this fragment's life.
        nioService = ((MainActivity)getActivity()).getNioService();
        if(nioService != null){
            // mTargetHandler is a field initializer, so it already exists here even though it is
            // declared further down the class.
            nioService.setTargetHandler(mTargetHandler);
        }
        // The codec must exist before the service can deliver the first target message.
        mCodec = new Codec();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        scanViewModel = ViewModelProviders.of(this).get(ScanViewModel.class);
        View root = inflater.inflate(R.layout.fragment_scan, container, false);
        btnStartScan = root.findViewById(R.id.btn_scan_start);
        Button btnStopScan = root.findViewById(R.id.btn_scan_stop);
        Button btnPauseScan = root.findViewById(R.id.btn_scan_pause);
        scanTextView = root.findViewById(R.id.scale_text_view);
        scanView = root.findViewById(R.id.scale_view);
        final Observer<String> nameObserver = new Observer<String>() {
            @Override
            public void onChanged(@Nullable String newName) {
            }
        };
        scanViewModel.getText().observe(getViewLifecycleOwner(), nameObserver);

        btnStartScan.setOnClickListener(this);
        btnStopScan.setOnClickListener(this);
        btnPauseScan.setOnClickListener(this);

        return root;
    }

    public static ScanFragment newInstance() {
        return new ScanFragment();
    }

    /**
     * Created during construction, so it is bound to the Looper of the thread that constructs the
     * fragment. Incoming messages are therefore decoded on that thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mTargetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what == 1: target data received from the device
            if(msg.what == 1) {
                try {
                    String text = (String) msg.obj;
                    // The text is turned into bytes with the platform default charset before
                    // decoding. Any failure is printed and the message dropped, including a
                    // non-String or null obj, because everything is caught as Throwable. No event
                    // is posted in that case.
                    List<Target> targets = mCodec.doTargetDecode(text.getBytes());
                    EventBus.getDefault().post(new FindTargetsEvent(targets));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // With no service, clicks do nothing and show no toast. When the service exists but is
        // disconnected, the user gets a toast instead.
        if(nioService == null){
            return;
        }
        if(!nioService.isConnected()){
            ToastCompat.makeText(
                    RadarApp.AppContext,R.string.info_connect_please,
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }
        switch (v.getId()){
            case R.id.btn_scan_start:
                scanTextView.setPause(false);
                scanView.setPause(false);
                nioService.send("a9 04");
                break;
            case R.id.btn_scan_stop:
                scanTextView.setStop();
                scanView.setStop();
                // Sends the stop command four times, at 0, 400, 800 and 1200 ms. Each run
                // re-checks the connection, so a disconnect partway through skips the remaining
                // sends.
                btnStartScan.post(stopScanRunnable);
                btnStartScan.postDelayed(stopScanRunnable, 400);
                btnStartScan.postDelayed(stopScanRunnable, 800);
                btnStartScan.postDelayed(stopScanRunnable, 1200);
                break;
            case R.id.btn_scan_pause:
                // Pause sends nothing to the device; it only freezes the two views.
                scanTextView.setPause(true);
                scanView.setPause(true);
                break;
        }
    }

    /**
     * Shared by all four posts in the stop case and run on the UI thread, because View.post queues
     * it there.
     */
    Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            if(nioService == null){
                return;
            }
            if(nioService.isConnected()) {
                nioService.send("a9 00");
            }
        }
    };
}
