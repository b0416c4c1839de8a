/*
 * Shows vehicle count records received over the EventBus and lets the user filter or clear them.
 * GetVehicleCountEvent lines pile up in countItems without being shown. A ShowVehicleCountEvent
 * then renders either a record-number range or a date range into the text view, writing the same
 * text to VehicleCountBackup. A type 1 DoLogFilterEvent later narrows or restores that backup by
 * keyword. The buttons either open the count dialog, prefilled with the last date range, or clear
 * the view and send a clear command through NioService after the user confirms.
 */
package com.bratero.radar.ui.logFragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bratero.radar.MainActivity;
import com.bratero.radar.R;
import com.bratero.radar.RadarApp;
import com.bratero.radar.dialog.VehicleCountDialog;
import com.bratero.radar.events.ClearVehicleItemEvent;
import com.bratero.radar.events.DoLogFilterEvent;
import com.bratero.radar.events.GetVehicleCountEvent;
import com.bratero.radar.events.ShowVehicleCountEvent;
import com.bratero.radar.service.NioService;
import com.bratero.radar.utils.LoggerWrap;
import com.bratero.radar.utils.Prefs;
import com.bratero.radar.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Tab2 extends Fragment implements View.OnClickListener {

    /**
     * Taken from the host activity in onCreate; when it is null, onClick and sendShortData return
     * without acting.
     */
    private NioService nioService;
    private TextView VehicleCount;
    private TextView selected_count_tv;
    private TextView total_count_tv;
    /**
     * Raw record lines in arrival order, each with "\r\n" appended; index + 1 is the record number
     * that showItemByNumber selects on.
     */
    private List<String> countItems;
    /**
     * Holds exactly the text the last show rendered, as lines of "n： time label\r\n", so the
     * keyword filter can rebuild or restore the view from it.
     */
    private String VehicleCountBackup = "";
    /**
     * Last date range used by a date show, after any blank side was filled; passed to the dialog
     * as its defaults.
     */
    public static String fromDateStrBackup;
    public static String toDateStrBackup;

    private static Tab2 tab2;

    /**
     * Created on the first call and returned on every later call, so every caller shares one
     * fragment and its record list.
     */
    public static Tab2 getInstance() {
        if (tab2 == null) {
            tab2 = new Tab2();
        }
        return tab2;
    }

    public Tab2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guards against registering twice, which EventBus rejects, in case onCreate runs again on
        // the same instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Requires the host activity to be a MainActivity; any other host fails the cast.
        nioService = ((MainActivity) getActivity()).getNioService();
        countItems = new ArrayList<String>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate so the bus stops delivering events to a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_2, container, false);
        Button btn_get_vehicle_count = view.findViewById(R.id.btn_get_vehicle_count);
        Button btn_clear_vehicle_statistic = view.findViewById(R.id.btn_clear_vehicle_statistic);
        btn_get_vehicle_count.setOnClickListener(this);
        btn_clear_vehicle_statistic.setOnClickListener(this);
        VehicleCount = view.findViewById(R.id.tv_vehicle_statistic);
        VehicleCount.setMovementMethod(ScrollingMovementMethod.getInstance()); //get scroll func
        selected_count_tv = view.findViewById(R.id.tv_vehicle_statistic_selected_count);
        total_count_tv = view.findViewById(R.id.tv_vehicle_statistic_total_count);
        return view;
    }

    /**
     * Only type 1 events apply here. VehicleCountBackup is empty before any show or clear.
     * Matches are renumbered from 1: with a backup of "1： A" and "2： B" and the keyword
     * "B", the result is "1： B".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoLogFilterEvent(DoLogFilterEvent event) {
        if (event.getType() == 1) {
            String keyWord = event.getKeyWord();
            // Splitting an empty backup yields a single empty element, which fails the two-part
            // check below and so shows nothing.
            String[] vehicleCountItems = VehicleCountBackup.split("\\r\\n");
            int showNum = 1;

            if (keyWord.length() > 0) {
                VehicleCount.setText("");
                updateTotalCount("0");
                for (String item : vehicleCountItems) {
                    // Splits on the full-width colon plus space that assemItem writes after the
                    // number; a line with any other number of parts is skipped.
                    String[] itemElements = item.split("： ");
                    if (itemElements.length == 2 && itemElements[1].contains(keyWord)) {
                        VehicleCount.append(showNum + "： " + itemElements[1] + "\r\n");
                        // The total label follows the running match count, while the selected
                        // label receives only the final count after the loop.
                        updateTotalCount(String.valueOf(showNum));
                        showNum++;
                    }
                }
                selected_count_tv.setText(String.valueOf(showNum - 1));
            } else {
                // An empty keyword restores the full backup. Because split drops trailing empty
                // strings, "1： A\r\n2： B\r\n" gives a total of 2.
                VehicleCount.setText(VehicleCountBackup);
                selected_count_tv.setText("0");
                String totalNum = VehicleCountBackup == "" ? "0" : String.valueOf(vehicleCountItems.length);
                updateTotalCount(totalNum);
            }
        }
    }

    /**
     * Posts the label update to the UI thread; it needs the fragment to be attached, since
     * getActivity() supplies the thread.
     */
    private void updateTotalCount(final String total) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                total_count_tv.setText(total);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVehicleCountEvent(GetVehicleCountEvent event) {
        // Records are only stored here; nothing is displayed until a ShowVehicleCountEvent
        // arrives.
        countItems.add(event.getItem() + "\r\n");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClearVehicleItemEvent(ClearVehicleItemEvent event) {
        // Empties the stored records but leaves the displayed text and the backup as they are.
        countItems.clear();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowVehicleCountEvent(ShowVehicleCountEvent event) {
        // Each show starts from an empty view, backup and counters, so results never accumulate
        // across shows.
        VehicleCount.setText("");
        VehicleCountBackup = "";
        updateTotalCount("0");
        selected_count_tv.setText("0");
        String fromDateStr = event.getFromDate();
        String toDateStr = event.getToDate();
        if (fromDateStr.equals("") && toDateStr.equals("")) {
            showItemByNumber(event.getFromNum(), event.getToNum());
        } else {
            // When only one date is given it is copied to the other side, making a range that
            // covers that single second.
            if (fromDateStr.equals("") || toDateStr.equals("")) {
                if (fromDateStr.equals("")) {
                    fromDateStr = toDateStr;
                } else if (toDateStr.equals("")) {
                    toDateStr = fromDateStr;
                }
            }
            SimpleDateFormat fromFormate = new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss");
            // Saved before parsing, so the dialog reopens with these strings even when parsing
            // fails and nothing is shown.
            fromDateStrBackup = fromDateStr;
            toDateStrBackup = toDateStr;
            try {
                Date fromDate = fromFormate.parse(fromDateStr);
                Date toDate = fromFormate.parse(toDateStr);
                showItemByDate(fromDate, toDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The bounds are 1-based and inclusive, and records keep their original numbers: with five
     * records, from = 2 and to = 3 shows records 2 and 3 numbered 2 and 3.
     */
    private void showItemByNumber(int from, int to) {
        int showNum = 0;
        for (int i = 0; i < countItems.size(); i++) {
            if (from <= (i + 1) && (i + 1) <= to) {
                // The fields are comma-separated. Field 2 is key=value with a numeric value that
                // is converted into the time text, and field 3's value chooses the label in
                // assemItem.
                String[] countItemsSplit = countItems.get(i).split("\\,");
                if (countItemsSplit.length > 2 && countItemsSplit[1] != null && countItemsSplit[2] != null) {
                    String timeStrFull = Utils.getStringFrom1900(Long.parseLong(countItemsSplit[2].split("=")[1]));
                    VehicleCount.append(assemItem((i + 1), countItemsSplit, timeStrFull));
                    // The backup receives the same text as the view so a later keyword filter
                    // works on what was shown.
                    VehicleCountBackup += assemItem((i + 1), countItemsSplit, timeStrFull);
                    showNum++;
                    updateTotalCount(String.valueOf(showNum));
                }
            }
        }
        selected_count_tv.setText("0");
    }

    /**
     * Both bounds are inclusive, so a single date shows the records of that second. Numbering
     * counts only matching items, starting at 1.
     */
    private void showItemByDate(Date fromDate, Date toDate) {
        int showNum = 1;
        int total = 0;
        for (String item : countItems) {
            String[] countItemsSplit = item.split("\\,");
            if (countItemsSplit.length > 2 && countItemsSplit[1] != null && countItemsSplit[2] != null) {
                // The helper's output is parsed with the dash pattern below, so it must produce
                // that layout for the date comparison to work.
                String timeStr = Utils.getStringFrom1900(Long.parseLong(countItemsSplit[2].split("=")[1]));
                SimpleDateFormat timeFormate = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
                Date showDate = null;
                try {
                    showDate = timeFormate.parse(timeStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Both the record time and the bounds have second resolution, so equal seconds
                // fall inside the range.
                if (!showDate.before(fromDate) && !showDate.after(toDate)) {
                    VehicleCount.append(assemItem(showNum, countItemsSplit, timeFormate.format(showDate)));
                    VehicleCountBackup += assemItem(showNum, countItemsSplit, timeFormate.format(showDate));
                    total++;
                    updateTotalCount(String.valueOf(total));
                    showNum++;
                }
            }
        }
        selected_count_tv.setText("0");
    }

    /**
     * Builds "num： time label\r\n". The label comes from the value after '=' in fields[3], tested
     * with contains in the order 0, 1, 7. A value of "10" therefore gets the leaving label, and a
     * value matching none gets no label.
     */
    private String assemItem(int num, String[] fields, String time) {
        String output = num + "： ";
        output += time + " ";
        if (fields[3].split("=")[1].contains("0")) {
            output += "离开雷达区域";
        } else if (fields[3].split("=")[1].contains("1")) {
            output += "进入雷达区域";
        } else if (fields[3].split("=")[1].contains("7")) {
            output += "道闸重启";
        }
        output += "\r\n";
        return output;
    }

    @Override
    public void onClick(View v) {
        // Both buttons need a live connection; without one, a tip toast is shown and nothing else
        // happens.
        if (nioService == null) {
            return;
        }
        if (!nioService.isConnected()) {
            ToastCompat.makeText(RadarApp.AppContext, R.string.tip_connect, Toast.LENGTH_SHORT).show();
            return;
        }
        switch (v.getId()) {
            case R.id.btn_get_vehicle_count:
                VehicleCountDialog.create(getActivity(), fromDateStrBackup, toDateStrBackup);
                break;
            case R.id.btn_clear_vehicle_statistic:
                // The display is wiped before the user confirms; cancelling leaves it empty while
                // countItems keeps its records.
                VehicleCount.setText("");
                VehicleCountBackup = "";
                updateTotalCount("0");
                selected_count_tv.setText("0");
                confirmSave("c3 ff", "确认清空车辆统计信息?", v);
                break;
            default:
                break;
        }
    }

    //保存
    private void confirmSave(final String send, String info, final View v) {
        // On confirm, sends the given command, logs it with the user name, Wi-Fi MAC and time,
        // shows a toast, then sends a second command 500 ms later on the main thread through v.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.label_title_confirm_save);
        builder.setMessage(info);
        builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendShortData(send);
                LoggerWrap.i("SaveConfig", Prefs.getInstance(RadarApp.AppContext).getUserName(), Utils.getConnectedWifiMacAddress(RadarApp.AppContext),
                        Utils.getChinaTime(), send);
                ToastCompat.makeText(RadarApp.AppContext, R.string.info_send_data, Toast.LENGTH_SHORT).show();
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nioService.send("bf 00");
                    }
                }, 500);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Does nothing when the service is null, shows a toast when it is disconnected, and prints any
     * exception from send instead of passing it on.
     */
    private void sendShortData(String info) {
        if (nioService == null) return;
        if (nioService.isConnected()) {
            try {
                nioService.send(info);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastCompat.makeText(RadarApp.AppContext, R.string.info_connect_please, Toast.LENGTH_SHORT).show();
        }
    }
}
