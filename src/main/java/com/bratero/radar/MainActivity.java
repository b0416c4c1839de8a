/*
 * Runs the app's single screen: a swipe pager with four pages and a button that connects to or
 * disconnects from the radar through one NioService. The service is made and tied to this activity
 * before the pages are built, and the pages reach it through getNioService. The activity also
 * takes the firmware file chosen in another activity, publishes its path, and saves the device's
 * location info to Prefs when an EventBus event brings it.
 */
package com.bratero.radar;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.bratero.radar.events.PageChangeEvent;
import com.bratero.radar.events.SetupDeviceInfoEvent;
import com.bratero.radar.events.XmodemInfoChangeEvent;
import com.bratero.radar.receiver.NetWorkChangReceiver;
import com.bratero.radar.service.NioService;
import com.bratero.radar.ui.BaseFragment;
import com.bratero.radar.ui.FragmentAdapter;
import com.bratero.radar.ui.ScrollableViewPager;
import com.bratero.radar.ui.logFragment.LogFragment;
import com.bratero.radar.ui.scanFragment.ScanFragment;
import com.bratero.radar.ui.setFragment.SettingsFragment;
import com.bratero.radar.ui.upgradeFragment.UpgradeFragment;
import com.bratero.radar.utils.LoggerWrap;
import com.bratero.radar.utils.Prefs;
import com.bratero.radar.utils.Utils;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {
    private NioService nioService;
    private ScrollableViewPager viewPager;
    /**
     * Listens for connectivity changes between the register call at the end of onCreate and the
     * unregister call in onDestroy.
     */
    private NetWorkChangReceiver netWorkChangReceiver = new NetWorkChangReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service exists before the fragments, which read it in their onCreate.
        nioService = NioService.newInstance();
        // The service is tied to this activity before any page exists, so a page can reach the
        // activity while it starts.
        nioService.setActivity(this);
        setContentView(R.layout.activity_main);

        List<BaseFragment> pages = Arrays.asList(ScanFragment.newInstance(), SettingsFragment.newInstance(),
                UpgradeFragment.newInstance(), LogFragment.newInstance());
        viewPager = findViewById(R.id.view_pager_main);
        // All pages stay alive: their handlers and subscribers serve the connection.
        viewPager.setOffscreenPageLimit(pages.size() - 1);
        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), pages));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each selected page posts one empty PageChangeEvent, so subscribers learn only
                // that the page changed and must check which page is shown themselves.
                EventBus.getDefault().post(new PageChangeEvent());
            }
        });

        findViewById(R.id.fab_action_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button both connects and disconnects; the service's current state decides
                // which.
                if (nioService.isConnected()) {
                    nioService.disConnectToDevice();
                } else {
                    // The address is read from Constants on each tap, so a new value set there
                    // applies from the next connect without restarting the activity.
                    nioService.setServerAddress(Constants.DEVICE_IP, Constants.DEVICE_PORT);
                    nioService.connectToDevice();
                }
            }
        });

        // Registration comes last, after the pages and service exist, so a SetupDeviceInfoEvent
        // handled here finds them ready.
        EventBus.getDefault().register(this);
        registerReceiver(netWorkChangReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate; the receiver's unregister throws if it was
        // never registered.
        unregisterReceiver(netWorkChangReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public NioService getNioService() {
        return nioService;
    }

    /**
     * The argument is inverted because the pager takes an "enabled" flag: passing true stops the
     * user from swiping pages.
     */
    public void setPagingDisable(boolean disable) {
        viewPager.setPagingEnabled(!disable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with a successful result and a data URI is taken; any other result
        // is ignored and FIRMWARE_PATH keeps its old value.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The URI's path, not a content stream, is stored, so later readers open the file by
            // this path.
            Constants.FIRMWARE_PATH = data.getData().getPath();
            EventBus.getDefault().post(new XmodemInfoChangeEvent(Constants.FIRMWARE_PATH, 1, 0));
        }
    }

    /**
     * Runs on the main thread; the info is saved under the current device's key in Prefs,
     * replacing any earlier entry, and then logged with the user name, the connected Wi-Fi MAC and
     * the time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetupDeviceInfo(SetupDeviceInfoEvent event) {
        Prefs prefs = Prefs.getInstance(RadarApp.AppContext);
        prefs.updateDevLocMap(prefs.getCurrDev(), event.getInfo());
        LoggerWrap.i("UpdateTypeLocation", prefs.getUserName(), Utils.getConnectedWifiMacAddress(RadarApp.AppContext),
                Utils.getChinaTime(), event.getInfo());
    }
}
