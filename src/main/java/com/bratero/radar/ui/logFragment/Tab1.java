/*
 * Shows log lines in one ListView, loaded either from the local log file or from a server request,
 * and filters them by keyword. Two lists share the rows: logItemList is what the adapter draws,
 * while logItemListBackup holds every row last loaded, so a filter starts from the full set.
 * getInstance returns one static instance, which lets the parent fragment and the pager adapter
 * reach the same tab. Local loading runs in onClick and is reused by the page-change event and by
 * showLocalLog; the remote button only posts a request to /Record.
 */
package com.bratero.radar.ui.logFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bratero.radar.R;
import com.bratero.radar.RadarApp;
import com.bratero.radar.data.LogModel;
import com.bratero.radar.events.DoLogFilterEvent;
import com.bratero.radar.events.PageChangeEvent;
import com.bratero.radar.ui.LogTableAdapter;
import com.bratero.radar.ui.model.LogItem;
import com.bratero.radar.utils.HttpUtils;
import com.bratero.radar.utils.Prefs;
import com.bratero.radar.utils.Utils;
import com.tao.admin.loglib.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Tab1 extends Fragment implements View.OnClickListener {
    private static Tab1 tab1 = null;
    private List<LogItem> logItemList;
    private List<LogItem> logItemListBackup;
    private LogTableAdapter logViewAdapter;
    private Button btnReadLocalLog;

    public static Tab1 getInstance(){
        // The instance is created on first request and kept in a static field, so every later call
        // returns the same fragment.
        if (null == tab1){
            tab1 = new Tab1();
        }

        return tab1;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tab_1, container, false);

        ListView logListView = root.findViewById(R.id.log_list);
        // The adapter holds this exact list object, so later code must clear and refill it rather
        // than replace it.
        logItemList = new ArrayList<>();
        logItemListBackup = new ArrayList<>();
        logViewAdapter = new LogTableAdapter(getContext(),logItemList);
        logListView.setAdapter(logViewAdapter);

        btnReadLocalLog = root.findViewById(R.id.btn_read_local_log);
        Button btnReadRemoteLog = root.findViewById(R.id.btn_read_remote_log);

        btnReadLocalLog.setOnClickListener(this);
        btnReadRemoteLog.setOnClickListener(this);

        Utils.setListViewHeightBasedOnChildren(logListView);

        return root;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoLogFilterEvent(DoLogFilterEvent event){
        // type 0 is the local log tab
        if (event.getType() == 0){
            String key = event.getKeyWord();
            // An empty keyword copies the whole backup back and undoes any earlier filter.
            // Example: with rows A, B and C backed up, key "B" keeps only the rows for which
            // contains("B") is true, and sending "" then shows A, B and C again.
            if (key.length() > 0){
                logItemList.clear();
                for (LogItem item : logItemListBackup){
                    if (item.contains(key)){
                        logItemList.add(item);
                    }
                }
                logViewAdapter.notifyDataSetChanged();
            }else {
                logItemList.clear();
                for (LogItem item : logItemListBackup){
                    logItemList.add(item);
                }
                logViewAdapter.notifyDataSetChanged();
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageChangeEvent(PageChangeEvent event){
        // A page change reloads the local log by running the same path as pressing the local
        // button.
        onClick(btnReadLocalLog);
    }

    public void showLocalLog(){
        if (null != btnReadLocalLog){
            // The click is posted to the button's queue, so it runs on the main thread after
            // pending UI work; nothing happens before the view exists.
            btnReadLocalLog.post(new Runnable() {
                @Override
                public void run() {
                    onClick(btnReadLocalLog);
                }
            });
        }
    }

    /**
     * Remote records replace the list, one row a record, and go into the backup for the filter.
     */
    public void showRemoteLog(List<LogModel> logs){
        logItemList.clear();
        logItemListBackup.clear();
        for (LogModel log : logs){
            LogItem logItem = new LogItem(true, true, log.time, log.username, log.devicename, log.operation, log.detial);
            logItemList.add(logItem);
            logItemListBackup.add(logItem);
        }
        logViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_read_local_log:
                logItemList.clear();
                logItemListBackup.clear();
                String devMac = Utils.getConnectedWifiMacAddress(RadarApp.AppContext);
                String user =  Prefs.getInstance(RadarApp.AppContext).getUserName();

                // newest lines first
                String[] logArray = FileUtils.readDevLogLines();
                for (int i=logArray.length - 1;i>=0;i--){
                    String line = logArray[i];
                    // A line is kept if it mentions the connected MAC, the user name or the
                    // unknownUser marker; the single bar evaluates all three tests.
                    if (line.contains(devMac) | line.contains("unknownUser") | line.contains(user)){
                        String logFields[]  = line.split(";");

                        // Lines with fewer than four semicolon fields are skipped. Example:
                        // "[x]:12:00;bob;dev1;open" gives four fields, and splitting the first on
                        // "]:" leaves "12:00" as the time.
                        if (logFields.length > 3){
                            // drop the log prefix in front of the time
                            String timeStr[] = logFields[0].split("]:");
                            if (timeStr.length > 1){
                                logFields[0] = timeStr[1];
                            }
                            // The first flag is false when the third field is empty, and the
                            // second is true only for lines with exactly five fields.
                            LogItem logItem = new LogItem(!logFields[2].equals(""),logFields.length == 5?true:false, logFields);
                            logItemList.add(logItem);
                            logItemListBackup.add(logItem);
                        }

                    }
                }

                logViewAdapter.notifyDataSetChanged();

                break;
            case R.id.btn_read_remote_log:
                String deviceId = Utils.getConnectedWifiMacAddress(RadarApp.AppContext);
                String usr = Prefs.getInstance(RadarApp.AppContext).getUserName();
                Map<String,String> param = new HashMap<>();
                param.put("get","all");
                param.put("userID",usr);
                param.put("MacAddr",deviceId);
                // This branch sends get, userID and MacAddr and leaves both lists untouched.
                HttpUtils.doPost(param,"/Record");
                break;
            default:
                break;
        }
    }
}
