/*
 * Lets the user choose a time range and an item number range for vehicle count records, then posts
 * them as a ShowVehicleCountEvent and closes. The two date fields hold text in the pattern
 * yyyy.MM.dd.HH:mm:ss. One TimePickerBuilder is set up at start and rebuilt into a picker on each
 * date button press, seeded with the field's current date. Its select callback keeps the from time
 * no later than the to time. Other buttons request all counts from the device over the activity's
 * NioService, or blank both date fields and Tab2's static backups.
 */
package com.bratero.radar.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.bratero.radar.MainActivity;
import com.bratero.radar.R;
import com.bratero.radar.events.ClearVehicleItemEvent;
import com.bratero.radar.events.ShowVehicleCountEvent;
import com.bratero.radar.service.NioService;
import com.bratero.radar.ui.logFragment.Tab2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class VehicleCountDialog implements View.OnClickListener {
    private View mRootView;
    private AlertDialog mDialog;
    private Activity mActivity;
    private TextView fromDataTv;
    private TextView toDataTv;
    private TextView fromNumTv;
    private TextView toNumTv;
    private TimePickerView pvTime;
    private TimePickerBuilder pvTimeBuilder;
    /**
     * Fetched lazily from MainActivity on the first send and kept for later sends.
     */
    private NioService nioService;

    public static void create(Activity activity, String strFromData, String strToData) {
        VehicleCountDialog vehicleCountDialog = new VehicleCountDialog();
        vehicleCountDialog.mActivity = activity;
        vehicleCountDialog.initAndShow(activity, strFromData, strToData);
    }


    private void initAndShow(Activity activity, String strFromData, String strToData) {
        mRootView = LayoutInflater.from(activity).inflate(R.layout.dialog_vehicle_count, null);
        fromDataTv = mRootView.findViewById(R.id.vehical_count_data_from);
        toDataTv = mRootView.findViewById(R.id.vehical_count_data_to);

        fromNumTv = mRootView.findViewById(R.id.vehical_count_item_from);
        toNumTv = mRootView.findViewById(R.id.vehical_count_item_to);

        // Callers pass either empty text or text in the picker's pattern; anything else makes the
        // date button print a ParseException and show no picker.
        fromDataTv.setText(strFromData);
        toDataTv.setText(strToData);
        Button getAll = mRootView.findViewById(R.id.btn_get_all_vehical_count);
        Button fromBtn = mRootView.findViewById(R.id.btn_date_picker_from);
        Button toBtn = mRootView.findViewById(R.id.btn_date_picker_to);
        Button clearBtn = mRootView.findViewById(R.id.btn_clear_data);
        getAll.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        fromBtn.setOnClickListener(this);
        toBtn.setOnClickListener(this);

        // The builder must exist before any date button can be pressed, so it is set up before the
        // dialog is shown.
        initTimePicker();

        Button showVehicalCount = mRootView.findViewById(R.id.btn_show_vehical_count);
        showVehicalCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field, or one that is not a number within int range, defaults to 1
                // (from) or 100 (to).
                String strFromNum = fromNumTv.getText().toString();
                String strToNum = toNumTv.getText().toString();
                if (strFromNum.equals("")) {
                    strFromNum = "1";
                }
                if (strToNum.equals("")) {
                    strToNum = "100";
                }
                int fromNum = 1;
                int toNum = 100;
                try {
                    fromNum = Integer.parseInt(strFromNum);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    toNum = Integer.parseInt(strToNum);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Swaps the bounds without a temporary so fromNum is never above toNum. Example:
                // from 50, to 10 gives to = 60, from = 60 − 10... rather from = 60 − 50 = 10, then
                // to = 60 − 10 = 50. int overflow in the sum wraps, but the subtractions wrap
                // back, so the swap still holds.
                if (toNum < fromNum) {
                    toNum = fromNum + toNum;
                    fromNum = toNum - fromNum;
                    toNum = toNum - fromNum;
                }

                // The date bounds go out as the raw field text, so a cleared field is sent as an
                // empty string. The dialog closes only through this button.
                EventBus.getDefault().post(new ShowVehicleCountEvent(fromNum, toNum, fromDataTv.getText().toString(), toDataTv.getText().toString()));
                mDialog.dismiss();
            }
        });
        mDialog = new AlertDialog.Builder(activity).setView(mRootView).setCancelable(false).create();
        mDialog.show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_date_picker_from:
                // A field that already holds a date seeds the picker with it (type 0 or 1). An
                // empty field uses type 2, which seeds nothing.
                if (fromDataTv.getText().length() > 0) {
                    showTimePicker(0, v);
                } else {
                    showTimePicker(2, v);
                }
                break;
            case R.id.btn_date_picker_to:
                if (toDataTv.getText().length() > 0) {
                    showTimePicker(1, v);
                } else {
                    showTimePicker(2, v);
                }
                break;
            case R.id.btn_get_all_vehical_count:
                // The clear event is posted before the request is sent, so existing items are
                // dropped before the device's answer can arrive.
                EventBus.getDefault().post(new ClearVehicleItemEvent());
                ProgressBarDialog.create(mActivity);
                sendShortData("c3 00");
                break;
            case R.id.btn_clear_data:
                // Clearing resets Tab2's static backup strings as well as the visible fields, so
                // both hold empty text afterwards.
                Tab2.fromDateStrBackup = "";
                Tab2.toDateStrBackup = "";
                fromDataTv.setText("");
                toDataTv.setText("");
                break;
        }

    }

    /**
     * from:0 ;to 1;all:2
     *
     * @param type
     * @param v
     */
    private void showTimePicker(int type, View v) {
        // 时间选择器
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        // The pattern must match the one used in the select callback, so text written by the
        // picker can be parsed back here.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss");
        try {
            if (type == 0) {
                calendar.setTime(sdf.parse(fromDataTv.getText().toString()));
            } else if (type == 1) {
                calendar.setTime(sdf.parse(toDataTv.getText().toString()));
            } else if (type == 2) {
                // Type 2 passes a null calendar to setDate instead of a parsed time.
                calendar = null;
            }
            pvTimeBuilder.setDate(calendar);
            // Building again on every press makes a fresh picker that carries the date just set
            // and the listeners added in initTimePicker.
            pvTime = pvTimeBuilder.build();
            Dialog pickerDialog = pvTime.getDialog();
            if (pickerDialog != null) {
                // The container spans the full width, with no side margins, and sits at the
                // bottom; the window is also bottom-aligned with a light dim behind it.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM);
                params.leftMargin = 0;
                params.rightMargin = 0;
                pvTime.getDialogContainerLayout().setLayoutParams(params);
                Window dialogWindow = pickerDialog.getWindow();
                if (dialogWindow != null) {
                    dialogWindow.setGravity(Gravity.BOTTOM); //底部显示
                    dialogWindow.setDimAmount(0.3f);
                }
            }
            // The button passed here comes back as v in onTimeSelect, and its id decides which
            // field the chosen time is written to.
            pvTime.show(v);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    private void sendShortData(String msg) {
        if (nioService == null) {
            // The cast requires the hosting activity to be a MainActivity.
            nioService = ((MainActivity) mActivity).getNioService();
        }
        // With no service, or one that is not connected, the message is dropped silently; a
        // failing send only prints its stack trace.
        if (nioService == null) {
            return;
        }
        if (nioService.isConnected()) {
            try {
                nioService.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Built once. The six true flags show year, month, day, hour, minute and second, matching the
     * seconds-level text pattern.
     */
    private void initTimePicker() {//Dialog 模式下，在底部弹出
        pvTimeBuilder = new TimePickerBuilder(mActivity, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss");
                if (v.getId() == R.id.btn_date_picker_from) {
                    if (toDataTv.getText().length() > 0) {
                        Date toDate = null;
                        try {
                            toDate = sdf.parse(toDataTv.getText().toString());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // A from time after the current to time is clamped to the to time. For
                        // example, picking a from time later than the to field sets from equal to
                        // to, so the range collapses to that single instant.
                        if (date.after(toDate)) {
                            fromDataTv.setText(sdf.format(toDate));
                        } else {
                            fromDataTv.setText(sdf.format(date));
                        }
                    } else {
                        fromDataTv.setText(sdf.format(date));
                    }
                } else if (v.getId() == R.id.btn_date_picker_to) {
                    if (fromDataTv.getText().length() > 0) {
                        Date fromDate = null;
                        try {
                            fromDate = sdf.parse(fromDataTv.getText().toString());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Mirrors the from case: a to time earlier than the current from time is
                        // raised to the from time.
                        if (fromDate.after(date)) {
                            toDataTv.setText(sdf.format(fromDate));
                        } else {
                            toDataTv.setText(sdf.format(date));
                        }
                    } else {
                        toDataTv.setText(sdf.format(date));
                    }
                }
            }
        }).setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
            @Override
            public void onTimeSelectChanged(Date date) {
            }
        })
                .setType(new boolean[]{true, true, true, true, true, true})
                .isDialog(true)
                .addOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setItemVisibleCount(5)
                .setLineSpacingMultiplier(2.0f)
                .isAlphaGradient(true);
    }
}
