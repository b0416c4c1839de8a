/*
 * Collects static helpers used across the app: finding an Activity from a View, checking a login
 * against accounts stored through Prefs, reading the wlan0 hardware address, dp and pixel
 * conversion, drawing drawables into bitmaps, and sizing a ListView to its rows. A group of time
 * helpers counts seconds from the start of 1900: getStringFrom1900 and getSecondFrom1900 rely on
 * Calendar and SimpleDateFormat, while formatSeconds hands whole days to getDataStr, which walks a
 * four-year month table by hand. Several helpers reach resources through RadarApp.AppContext, so
 * that field has to be set before they run.
 */
package com.bratero.radar.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bratero.radar.RadarApp;

import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Utils {
    /**
     * Handles a View whose context is the Activity itself or a wrapper one level above it; deeper
     * wrapping yields null.
     */
    public static Activity getActivityFromView(View view) {
        if (view.getContext() instanceof Activity) {
            return (Activity) view.getContext();
        } else if (((ContextWrapper) view.getContext()).getBaseContext() instanceof Activity) {
            return (Activity) ((ContextWrapper) view.getContext()).getBaseContext();
        } else {
            return null;
        }
    }

    public static boolean isWifiConnect(Context context) {
        return true;
    }

    public static boolean userVerify(String name, String pwd) {
        // Checked against the accounts fetched from the server into Prefs.
        Map<String, String> accounts = Prefs.getInstance(RadarApp.AppContext).getUserAccountList();
        // Fails when no account list is stored, when pwd is null, or when name has no entry, since
        // get then returns null and equals is false.
        return accounts != null && pwd != null && pwd.equals(accounts.get(name));
    }

    public static String getConnectedWifiMacAddress(Context context) {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 counts; if none exists or enumeration throws, the
                // fixed fallback at the end is returned.
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;
                byte[] macBytes = nif.getHardwareAddress();
                // wlan0 present without a readable address yields an empty string rather than the
                // fallback.
                if (macBytes == null) {
                    return "";
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits plus a colon, so bytes 0x0A and
                    // 0x1B give "0A:1B:" before the trailing colon is dropped.
                    mac.append(String.format("%02X:", b));
                }
                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    //dp转px
    public static int dp2px(Context context, float dpVal) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Truncates rather than rounds: 10 dp at density 2.75 gives 27.5 and returns 27.
        return (int) (dpVal * scale);
    }

    /**
     * The drawable is stretched over the whole bitmap, so its shape follows the requested width
     * and height.
     */
    public static Bitmap getBitmapPx(int drawableid, int pxwidth,
                                     int pxheight) {
        Drawable d = RadarApp.AppContext.getResources().getDrawable(
                drawableid);
        Canvas canvas = new Canvas();
        Bitmap bmp = Bitmap.createBitmap(pxwidth, pxheight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bmp);
        d.setBounds(0, 0, pxwidth, pxheight);
        d.draw(canvas);
        return bmp;
    }

    public static Bitmap getBitmapDp(int drawableid, int dpwidth, int dpheight) {
        return getBitmapPx(drawableid, dp2px(RadarApp.AppContext, dpwidth),
                dp2px(RadarApp.AppContext, dpheight));
    }

    public static String stampToDate(String s) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        // s must be a decimal millisecond timestamp, otherwise a NumberFormatException is thrown;
        // the result is shown in the default time zone.
        Date date = new Date(new Long(s));
        return simpleDateFormat.format(date);
    }

    public static String getStringFrom1900(long second) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        try {
            // The 1900 starting point is parsed in the default time zone, so the result reads as
            // local time.
            Date date = sdf.parse("1900-01-01-00:00:00");
            Calendar c = Calendar.getInstance(Locale.CHINA);
            c.setTime(date);

            // Calendar.add only takes an int, so large offsets are added in chunks
            final long SPLITSECOND = 2147483600L;
            // Chunks stay under Integer.MAX_VALUE: 3000000000 seconds is added as 2147483600, then
            // 852516400.
            while (second > SPLITSECOND) {
                c.add(Calendar.SECOND, (int) SPLITSECOND);
                second -= SPLITSECOND;
            }
            c.add(Calendar.SECOND, (int) second);
            return sdf.format(c.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    public static String formatSeconds(long second) {
        String res = second + "秒";

        // Only values above 60 move up a unit, so exactly 60 stays "60秒", while 3725 gives sec 5
        // and 62 minutes, which become "1小时2分5秒".
        if (second > 60) {
            long min;
            long sec = second % 60;
            second /= 60;
            min = second;
            res = min + "分" + sec + "秒";
            // min holds total minutes here; after the division h keeps the leftover minutes and
            // min the whole hours.
            if (min > 60) {
                long h = min % 60;
                min /= 60;
                res = min + "小时" + h + "分" + sec + "秒";
                // Past 24 hours, d keeps the leftover hours and min becomes whole days, which
                // getDataStr turns into a date counted from 1900: 90000 seconds is 25 hours,
                // printed as "1900年1月2日1时0分0秒".
                if (min > 24) {
                    long d = min % 24;
                    min /= 24;
                    res = Utils.getDataStr(min) + d + "时" + h + "分" + sec + "秒";
                }
            }
        }
        return res;
    }

    /**
     * Treats day as a zero-based count from the first day of 1900 and returns a year-month-day
     * string.
     */
    public static String getDataStr(long day) {
        long y;
        y = 1900;
        // 1900 has no 29 February, so later days move up one to fit the leap-first cycles below.
        if (day >= 31 + 28) day++;
        // For day 59 the shift gives 60, which passes January's 31 and the leap February's 29 in
        // the table below, producing "1900年3月1日".
        y += (day / (365 * 3 + 366)) * 4;
        // After whole four-year cycles are added to y, day is below 1461, so the month loop always
        // breaks inside the table.
        day %= (365 * 3 + 366);

        // month lengths over a four-year cycle, leap year first
        int mDay[] = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31,
                31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31,
                31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31,
                31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        long dayCnt = 0;
        int m = 0;
        for (m = 0; m < (12 * 4); ++m) {
            dayCnt += mDay[m];
            if (dayCnt > day) {
                break;
            }
        }

        // Turns the overshoot past day back into a 1-based day within month index m.
        day = mDay[m] - (dayCnt - day) + 1;
        ++m;
        // Month indices past the first year roll into later years: index 23 becomes m 24, n 2,
        // then m 0, corrected to December of year y + 1.
        if (m > 12) {
            int n = m / 12;
            y += n;
            m %= 12;
            if (m == 0) {
                y--;
                m = 12;
            }
        }

        return (y + "年" + m + "月" + day + "日");
    }

    public static String getChinaTime() {
        // The Locale only shapes the calendar's conventions; the time zone stays the device
        // default.
        Calendar c = Calendar.getInstance(Locale.CHINA);
        Date date = c.getTime();
        return new SimpleDateFormat("yyyy-MM-dd-HH:mm-ss:SSS")
                .format(date);
    }

    public static String getSecondFrom1900() {
        // Stays eight zeros if the 1900 parse fails, so the return still splits into four groups.
        String hex = "00" + "00" + "00" + "00";
        try {
            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date start1900 = sdf.parse("19000101000000");
            long sec = (now.getTime() - start1900.getTime()) / 1000;
            hex = Long.toHexString(sec).toLowerCase();
            int l = hex.length();
            // Left-pads to eight digits, so 0x1A2B3C becomes "001a2b3c" and is returned as "00 1a
            // 2b 3c".
            if (l < 8) {
                for (int i = 0; i < (8 - l); ++i) {
                    hex = "0" + hex;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Splits the digits into byte pairs; anything past eight digits lands in the last group.
        return hex.substring(0, 2) + " " + hex.substring(2, 4) + " "
                + hex.substring(4, 6) + " " + hex.substring(6);
    }


    /**
     * UI布局相关
     */
    // Returns the pixel equivalent of the specified dp units
    public static int dpToPx(Context context, int dpUnits) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Uses the physical horizontal dpi over 160 and rounds, unlike dp2px, which uses the
        // density scale and truncates; with xdpi 320, 10 dp gives 20 px.
        return Math.round(dpUnits * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    // Returns the equivalent dp unit of the specified pixels
    public static int pxToDp(Context context, int pixelUnits) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Inverse of dpToPx with the same xdpi factor, so 20 px at xdpi 320 gives 10 dp.
        return Math.round(pixelUnits / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    //绘制ListView 固定高度(无法超出布局rootView)
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            // Each row is inflated fresh and measured with an unspecified size, so it reports its
            // natural height.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // One divider sits between each pair of rows: three 48 px rows with a 2 px divider give
        // 144 + 4 = 148.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }
}
