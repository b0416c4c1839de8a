/*
 * Shows a dialog where the user enters a device's address, address detail and type, and posts them
 * as a SetupDeviceInfoEvent on confirm. create stores the title, activity and device id in static
 * fields and builds a fresh instance. Its initAndShow asks mHandler to start a background thread
 * that parses the bundled province.json into the three nested lists used by the region picker. It
 * also pre-fills the address and type from a saved entry for that device. The address can come
 * from the location helper or from the picker, which opens only after the parse has reported
 * success through mHandler setting the static isLoaded flag.
 */
package com.bratero.radar.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.bratero.radar.Constants;
import com.bratero.radar.R;
import com.bratero.radar.data.JsonBean;
import com.bratero.radar.events.SetupDeviceInfoEvent;
import com.bratero.radar.utils.GetLocationInfo;
import com.bratero.radar.utils.JsonDataUtil;
import com.bratero.radar.utils.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class InfoDialog implements View.OnClickListener {
    private View mRootView;
    private AlertDialog mDialog;
    private TextView devAddr;
    private TextView devAddr_detail;
    private static String mTitle;
    private static Activity mActivity;
    private Spinner devType;
    /**
     * Picker levels kept index-aligned: options2Items.get(p) holds the city names of province p,
     * and options3Items.get(p).get(c) holds the area names of city c in that province.
     */
    private List<JsonBean> options1Items = new ArrayList<>();
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();
    /**
     * Parse thread; once created it is never replaced, so later load requests on this instance
     * start nothing new.
     */
    private Thread thread;
    /**
     * Static, so create clears it for each new dialog before that dialog's parse finishes.
     */
    private static boolean isLoaded;
    private static String devId;
    private static final int MSG_LOAD_DATA = 0x0001;
    private static final int MSG_LOAD_SUCCESS = 0x0002;
    private static final int MSG_LOAD_FAILED = 0x0003;


    /**
     * Built with no explicit Looper, so it handles messages on the thread that constructs the
     * instance, normally the UI thread calling create; the parse thread reports back through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    if (thread == null) {//如果已创建就不再重新创建子线程了
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 写子线程中的操作,解析省市区数据
                                initJsonData();
                            }
                        });
                        thread.start();
                    }
                    break;

                case MSG_LOAD_SUCCESS:
                    isLoaded = true;
                    break;

                case MSG_LOAD_FAILED:
                    isLoaded = false;
                    break;
            }
        }
    };

    public InfoDialog() {
    }

    /**
     * The static fields must be set before initAndShow, which reads mTitle, mActivity and devId.
     */
    public static void create(Activity activity, String title, String devid) {
        InfoDialog dialog = new InfoDialog();
        mTitle = title;
        mActivity = activity;
        devId = devid;
        isLoaded = false;
        dialog.initAndShow(activity);
    }

    private void initAndShow(Activity activity) {
        // A new instance has no view yet, so this runs once per create call.
        if (mRootView == null) {
            mHandler.sendEmptyMessage(MSG_LOAD_DATA);
            mRootView = LayoutInflater.from(activity).inflate(R.layout.dialog_fill_info, null);
            View confirmBtn = mRootView.findViewById(R.id.btn_confirm_info);
            LinearLayout linearLayout = mRootView.findViewById(R.id.dev_type_layout);
            // With protocol version 1 the type row is hidden, but the confirm handler still reads
            // the spinner's current selection.
            if (Constants.PROTOCOL_VER == 1) {
                linearLayout.setVisibility(View.GONE);
            }
            TextView title = mRootView.findViewById(R.id.dialog_info_title);
            title.setText(mTitle);
            devAddr = mRootView.findViewById(R.id.dialog_dev_addr);
            devAddr_detail = mRootView.findViewById(R.id.dialog_dev_addr_detail);
            devType = mRootView.findViewById(R.id.dialog_dev_type);
            Button btnGet = mRootView.findViewById(R.id.btn_location_get);
            Button btnSelect = mRootView.findViewById(R.id.btn_location_select);
            btnGet.setOnClickListener(this);
            btnSelect.setOnClickListener(this);
            Map<String, String> devLocMap = Prefs.getInstance(mActivity.getBaseContext()).getDevLocMap();
            // A saved entry holds the address and the type joined by "[": splitting "A[B" gives
            // address "A" and type "B". The type picks the spinner row by checking which of the
            // first two R.array.type strings it contains, falling back to row 2.
            if (devLocMap.containsKey(devId)) {
                String[] loc = devLocMap.get(devId).split("\\[");
                String addr = loc[0];
                String type = loc[1];
                devAddr.setText(addr);
                String[] devTypes = mActivity.getResources().getStringArray(R.array.type);
                if (type.contains(devTypes[0])) {
                    devType.setSelection(0);
                } else if (type.contains(devTypes[1])) {
                    devType.setSelection(1);
                } else {
                    devType.setSelection(2);
                }
            }

            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String address = InfoDialog.this.devAddr.getText().toString();
                        String addr_detail = InfoDialog.this.devAddr_detail.getText().toString();
                        // An empty or too-short field gets the error text written into it; the
                        // contains checks that follow stop a second click from submitting that
                        // error text as if it were an address.
                        if (address.length() < 2) {
                            InfoDialog.this.devAddr.setText(R.string.info_loc_error);
                            return;
                        }
                        if (address.contains(mActivity.getResources().getString(R.string.info_loc_error))) {
                            return;
                        }
                        if (addr_detail.length() < 1) {
                            InfoDialog.this.devAddr_detail.setText(R.string.info_loc_error);
                            return;
                        }
                        if (addr_detail.contains(mActivity.getResources().getString(R.string.info_loc_error))) {
                            return;
                        }
                        String type = InfoDialog.this.devType.getSelectedItem().toString();
                        // Address and detail are joined with one space into a single string.
                        EventBus.getDefault().post(new SetupDeviceInfoEvent(address + " " + addr_detail, type));
                        InfoDialog.this.mDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            mDialog = new AlertDialog.Builder(activity).setView(mRootView).setCancelable(false).create();
            mDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The field is filled from GetLocationInfo.cityName right after the lookup call, so it
            // shows whatever that static holds at this moment.
            case R.id.btn_location_get:
                GetLocationInfo.getCNBylocation(mActivity.getBaseContext());
                devAddr.setText(GetLocationInfo.cityName);
                break;
            case R.id.btn_location_select:
                // Before the parse has succeeded, a click only requests loading, and the user must
                // click again to see the picker.
                if (!isLoaded) {
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA);
                    break;
                }
                showPickerView();
                break;
            default:

                break;
        }
    }

    private void showPickerView() {// 弹出选择器
        OptionsPickerView pvOptions = new OptionsPickerBuilder(mActivity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String provinceName = options1Items.size() > 0 ? options1Items.get(options1).getPickerViewText() : "";

                String cityName = options2Items.size() > 0 && options2Items.get(options1).size() > 0
                        ? options2Items.get(options1).get(option2) : "";

                String areaName = options2Items.size() > 0
                        && options3Items.get(options1).size() > 0
                        && options3Items.get(options1).get(option2).size() > 0
                        ? options3Items.get(options1).get(option2).get(options3)
                        : "";

                devAddr.setText(provinceName.trim() + "," + cityName.trim() + "," + areaName.trim());
            }
        })

                .setTitleText(mActivity.getResources().getString(R.string.select_location))

                .setDividerColor(Color.BLACK)
                .setTextColorCenter(Color.BLACK) // 设置选中文本的颜色值
                .setContentTextSize(20)
                .isDialog(true)
                .build();

        // The three lists must line up by index, which initJsonData keeps by adding one entry per
        // province and one per city.
        pvOptions.setPicker(options1Items, options2Items, options3Items);//三级选择器

        pvOptions.show();
    }

    private void initJsonData() {//解析数据
        JsonDataUtil jsonDataUtil = new JsonDataUtil();
        // Reads the bundled province.json, turns it into JsonBean objects, and flattens their city
        // and area names into options2Items and options3Items.
        String JsonData = jsonDataUtil.getJson(mActivity, "province.json");

        ArrayList<JsonBean> jsonBean = parseData(JsonData);//用Gson 转成实体

        options1Items = jsonBean;

        for (int i = 0; i < jsonBean.size(); i++) {//遍历省份
            ArrayList<String> CityList = new ArrayList<>();//该省的城市列表（第二级）
            ArrayList<ArrayList<String>> Province_AreaList = new ArrayList<>();//该省的所有地区列表（第三极）

            for (int c = 0; c < jsonBean.get(i).getCityList().size(); c++) {//遍历该省份的所有城市
                String CityName = jsonBean.get(i).getCityList().get(c).getName();
                CityList.add(CityName);//添加城市

                ArrayList<String> City_AreaList = new ArrayList<>();//该城市的所有地区列表


                //如果无地区数据，建议添加空字符串，防止数据为null 导致三个选项长度不匹配造成崩溃
                if (jsonBean.get(i).getCityList().get(c).getArea() == null
                        || jsonBean.get(i).getCityList().get(c).getArea().size() == 0) {
                    // Worked case: a province with city C1 (areas A1, A2) and city C2 (no areas)
                    // yields cities [C1, C2] and areas [[A1, A2], [""]], so selecting C2 still has
                    // one area index to read.
                    City_AreaList.add("");
                } else {

                    City_AreaList.addAll(jsonBean.get(i).getCityList().get(c).getArea());
                }


                Province_AreaList.add(City_AreaList);//添加该省所有地区数据
            }

            /**
             * 添加城市数据
             */
            options2Items.add(CityList);

            /**
             * 添加地区数据
             */
            options3Items.add(Province_AreaList);

        }
        // Runs on the parse thread; the message sets isLoaded on the handler's thread so the
        // select button can open the picker.
        mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS);
    }

    /**
     * Converts each object of the JSON array with Gson; on any exception it returns the entries
     * read so far and posts MSG_LOAD_FAILED.
     */
    private ArrayList<JsonBean> parseData(String result) {//Gson 解析
        ArrayList<JsonBean> detail = new ArrayList<>();
        try {
            JSONArray data = new JSONArray(result);
            Gson gson = new Gson();
            for (int i = 0; i < data.length(); i++) {
                JsonBean entity = gson.fromJson(data.optJSONObject(i).toString(), JsonBean.class);
                detail.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
        }

        return detail;
    }

}
