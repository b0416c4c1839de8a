/*
 * Checks the launch path of MainActivity under Robolectric: the pager holds ScanFragment,
 * SettingsFragment, UpgradeFragment and LogFragment in that order, each with a view, and the
 * connect button shows the connect label. It then counts PageChangeEvents for one page switch,
 * destroys the activity, and checks that no page, nor the Tab1 and Tab2 singletons, is still on
 * EventBus, and that any thread running SettingsFragment$SendRunnable ends.
 */
package com.bratero.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.bratero.radar.events.PageChangeEvent;
import com.bratero.radar.ui.ScrollableViewPager;
import com.bratero.radar.ui.logFragment.LogFragment;
import com.bratero.radar.ui.logFragment.Tab1;
import com.bratero.radar.ui.logFragment.Tab2;
import com.bratero.radar.ui.scanFragment.ScanFragment;
import com.bratero.radar.ui.setFragment.SettingsFragment;
import com.bratero.radar.ui.upgradeFragment.UpgradeFragment;
import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J1: the launcher start shows the four pages and the connect button; a page change is posted;
 * closing the app takes the pages off EventBus and ends the settings page's send thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Filled by onPageChange on the posting thread, since no thread mode is given.
     */
    private final List<Object> pageChanges = new ArrayList<>();

    @Subscribe
    public void onPageChange(PageChangeEvent event) {
        pageChanges.add(event);
    }

    @Test
    public void startsWithFourPagesAndConnectButton() throws Exception {
        AppDriver app = new AppDriver(0);
        MainActivity activity = app.launch(0);

        ScrollableViewPager pager = activity.findViewById(R.id.view_pager_main);
        assertEquals(4, pager.getAdapter().getCount());
        Class<?>[] pages = {ScanFragment.class, SettingsFragment.class, UpgradeFragment.class, LogFragment.class};
        List<Object> subscribers = new ArrayList<>();
        for (int i = 0; i < pages.length; i++) {
            // Because the offscreen limit keeps every page, this returns the fragment already
            // created rather than a new one.
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            subscribers.add(page);
            assertTrue(pages[i].isInstance(page));
            assertNotNull(page.getView());
        }
        FloatingActionButton fab = activity.findViewById(R.id.fab_action_connect);
        assertEquals(activity.getString(R.string.action_connect), fab.getLabelText());

        // Registered only after launch, so the count holds just the change made below.
        EventBus.getDefault().register(this);
        pager.setCurrentItem(3);
        AppDriver.idle(100);
        // Exactly one event shows that one page switch posts once, not once per page passed.
        assertEquals(1, pageChanges.size());

        // closing the app takes the pages off EventBus and ends the settings page's send thread
        subscribers.add(Tab1.getInstance());
        // Tab1 and Tab2 are singletons outside the pager's list but are still expected to leave
        // EventBus when the activity is destroyed.
        subscribers.add(Tab2.getInstance());
        app.controller.pause().stop().destroy();
        // After this only subscribers still on EventBus remain, so an empty list means all were
        // unregistered.
        subscribers.removeIf(s -> !EventBus.getDefault().isRegistered(s));
        assertEquals(List.of(), subscribers);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().endsWith("SettingsFragment$SendRunnable"))) {
                t.join(3000);
                assertFalse(t.isAlive());
            }
        app.close();
    }
}
