/*
 * Hosts the two log tabs in a ViewPager with a TabLayout and a keyword box, and links them to the
 * rest of the app through the default EventBus, registered from onCreate to onDestroy. The filter
 * button posts a DoLogFilterEvent tagged with the visible tab, which Tab1 picks up. Remote log
 * results that arrive as GetRemoteLogEvent are handed straight to the shared Tab1 instance. The
 * fragment also stores the connected device's id through Prefs and deletes the log file on
 * request.
 */
package com.bratero.radar.ui.logFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bratero.radar.R;
import com.bratero.radar.RadarApp;
import com.bratero.radar.events.DeleteLogEvent;
import com.bratero.radar.events.DeviceConnectStateChangedEvent;
import com.bratero.radar.events.DoLogFilterEvent;
import com.bratero.radar.events.GetRemoteLogEvent;
import com.bratero.radar.ui.BaseFragment;
import com.bratero.radar.ui.SectionsPagerAdapter;
import com.bratero.radar.utils.Prefs;
import com.tao.admin.loglib.FileUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LogFragment extends BaseFragment implements View.OnClickListener {

    private EditText logFilterTv;
    private ViewPager viewPager;
    private String devUUID = "UnknowDevice";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check avoids registering twice, which EventBus refuses with an exception.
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

        View root = inflater.inflate(R.layout.fragment_log, container, false);

        // The child fragment manager is used because the tab fragments live inside this fragment's
        // view.
        SectionsPagerAdapter logPagerAdapter = new SectionsPagerAdapter(getContext(),getChildFragmentManager());
        viewPager = root.findViewById(R.id.view_pager);
        logFilterTv = root.findViewById(R.id.log_filter);
        viewPager.setAdapter(logPagerAdapter);
        TabLayout tabs = root.findViewById(R.id.tabs);
        // setupWithViewPager builds one tab per page and takes each label from the adapter's
        // getPageTitle.
        tabs.setupWithViewPager(viewPager);

        Button btnClear = root.findViewById(R.id.btn_clear_log);
        Button btnFilter = root.findViewById(R.id.btn_filter_log);
        btnClear.setOnClickListener(this);
        btnFilter.setOnClickListener(this);

        return root;
    }

    public static LogFragment newInstance(){
        return new LogFragment();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_clear_log:
                // Clearing only empties the box. The list stays filtered until the filter button
                // is pressed again, and for the local tab an empty keyword then restores every
                // row.
                logFilterTv.setText("");
                break;
            case R.id.btn_filter_log:
                // type 0 filters the local log tab, 1 the remote one
                if (viewPager.getCurrentItem() == 0){
                    EventBus.getDefault().post(new DoLogFilterEvent(0,logFilterTv.getText().toString()));
                }else{
                    EventBus.getDefault().post(new DoLogFilterEvent(1,logFilterTv.getText().toString()));
                }
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRemoteLog(GetRemoteLogEvent event){
        // Tab1.getInstance returns the same shared instance the pager adapter places at position
        // 0, so the rows land in the first tab.
        Tab1.getInstance().showRemoteLog(event.getLogs());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteLogEvent(DeleteLogEvent event){
        FileUtils.deleteLogFile();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnectStateChanged(DeviceConnectStateChangedEvent event){
        // Each connection change replaces the stored current device, so Prefs holds only the
        // latest id.
        devUUID = event.getUUID();
        Prefs.getInstance(RadarApp.AppContext).setCurrDev(devUUID);
    }
}
