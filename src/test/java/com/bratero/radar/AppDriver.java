package com.bratero.radar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratero.radar.service.NioService;
import com.bratero.radar.ui.view.SpinView;
import com.bratero.radar.utils.Prefs;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.RadarDevice;
import standin.WebServer;

/**
 * Drives the real MainActivity the way a user does, with the stand-ins on 127.0.0.1. The main
 * looper is paused: it is run in small steps, in step with real time, while replies arrive.
 */
public class AppDriver {
    public final RadarDevice device;
    public final WebServer server;
    public MainActivity activity;
    public ActivityController<MainActivity> controller;

    public AppDriver(int protocol) throws Exception {
        device = new RadarDevice(0, protocol);
        device.start();
        server = new WebServer(0);
        server.start();
        Constants.DEVICE_IP = "127.0.0.1";
        Constants.DEVICE_PORT = device.getPort();
    }

    /** Starts the app as the launcher does, with its settings pointed at the stand-ins. */
    public MainActivity launch(int protocol) {
        Prefs prefs = Prefs.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        prefs.setProtocolVer(protocol);
        prefs.setServerAddr(server.baseUrl());
        Constants.PROTOCOL_VER = protocol;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    public NioService nio() {
        return activity.getNioService();
    }

    /** Taps the connect button and waits until the settings have been read back. */
    public void connect() {
        click(R.id.fab_action_connect);
        waitFor(() -> nio().isConnected() && device.commands().contains("c0 01"), 10000);
        idle(1500);
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        idle(50);
    }

    /** Runs the main looper, and its clock, for about ms of real time. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    public static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the settings page's send thread has ended its run. */
    public void settle() {
        waitFor(() -> activity.findViewById(R.id.btn_refresh_config).isEnabled()
                && activity.findViewById(R.id.pb_load_config).getVisibility() != View.VISIBLE, 10000);
        idle(100);
    }

    public String spin(int id) {
        return ((SpinView) activity.findViewById(id)).getText();
    }

    public void select(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        idle(100);
    }

    /** The last n commands the device received. */
    public List<String> last(int n) {
        List<String> c = device.commands();
        return c.subList(c.size() - n, c.size());
    }

    public static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Whether the latest AlertDialog has this title. */
    public static boolean title(Activity a, int title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && a.getString(title).equals(String.valueOf(shadowOf(d).getTitle()));
    }

    public void close() {
        if (nio() != null && nio().isConnected()) {
            nio().disConnectToDevice();
        }
        device.stop();
        server.stop();
    }
}
