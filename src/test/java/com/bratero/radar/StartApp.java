package com.bratero.radar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bratero.radar.ui.ScrollableViewPager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the app in its host, Robolectric, with the device and web
 * server stand-ins, connects to the device and writes a screenshot of each page to
 * target/screenshots (not part of the test run: its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String[] PAGES = {"1-scan", "2-settings", "3-upgrade", "4-log"};

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver(Integer.getInteger("radar.protocol", 0));
        MainActivity activity = app.launch(Integer.getInteger("radar.protocol", 0));
        app.connect();
        ScrollableViewPager pager = activity.findViewById(R.id.view_pager_main);
        File dir = new File(System.getProperty("radar.screenshots", "target/screenshots"));
        dir.mkdirs();
        for (int i = 0; i < PAGES.length; i++) {
            pager.setCurrentItem(i, false);
            AppDriver.idle(300);
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(dir, PAGES[i] + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        }
        app.close();
    }
}
