/*
 * Records a user or device operation in two places. A LogModel holding the raw values is added to
 * the Prefs log list, which HttpUtils clears once the server acknowledges an upload. A
 * semicolon-separated line with a Chinese label for the operation goes to Logger. For SaveConfig,
 * the detail text is decoded into a readable description before it is logged. Every call also sets
 * Constants.updateLog.
 */
package com.bratero.radar.utils;

import com.bratero.radar.Constants;
import com.bratero.radar.RadarApp;
import com.bratero.radar.data.LogModel;
import com.tao.admin.loglib.Logger;

public class LoggerWrap {
    private static String TAG = "";
    /**
     * username must not be null, because equals is called on it. An empty name is replaced before
     * both the stored model and the text line are built.
     */
    public static void i(String tag, String username, String devicename, String time, String detial) {
        Prefs sp = Prefs.getInstance(RadarApp.AppContext);
        String flag = "";

        if (username.equals(""))
            username = "unknownUser";
        LogModel logModel = new LogModel();
        logModel.operation = tag;
        logModel.username = username;
        logModel.devicename = devicename;
        logModel.time = time;
        logModel.detial = detial;
        // The model is stored before the switch, so the Prefs list keeps the raw detail while only
        // the Logger line gets the decoded text.
        sp.addLogList(logModel);

        String content = time + ";"
                + username + ";"
                + devicename + ";";
        // Tags are matched exactly, including the "Devicve" spelling. An unlisted tag has no
        // default branch, so the line ends after the device name and its semicolon.
        switch (tag) {
            case "ConnectToDevicve":
                content += "连接到设备" +
                        ";" + ";";
                break;
            case "DisconnectFromDevicve":
                content += "断开设备" +
                        ";" + ";";
                break;
            case "UpdateTypeLocation":
                content += "更新设备地点与类型" +
                        ";" + ";";
                break;
            case "ResetDevice":
                content += "重置设备" +
                        ";" + ";";
                break;
            case "StaticStudy":
                content += "直杆学习" +
                        ";" + ";";
                break;
            case "DynamicStudy":
                content += "栅栏杆学习" +
                        ";" + ";";
                break;
            case "DoorStudy":
                content += "环境学习(门限方式)"+";;" ;
                break;
            case "PointStudy":
                content += "环境学习(点方式)"+";;" ;
                break;
            case "EnvironmentStudy":
                content += "环境背景学习" +
                        ";" + ";";
                break;
            case "BackToWork":
                content += "学习结束" +
                        ";" + ";";
                break;
            case "FirmwareUpdate":
                content += "更新固件版本" +
                        ";" + detial;
                break;
            case "Login":
                content += "登录" +
                        ";" + ";";
                break;
            case "Logout":
                content += "退出登录" +
                        ";" + ";";
                break;
            case "SaveConfig":
                // The first matching key wins. Because "ad" is checked without a trailing space,
                // any detail containing "ad" anywhere takes this branch.
                if (detial.contains("ad")){
                    // Subtracting 48 turns an ASCII digit into its value. For example, character 4
                    // being '1' gives 1, which selects the second text.
                    if ((detial.charAt(4)-48) == 0){
                        detial = "人车不区分";
                    }
                    else{
                        detial = "人车区分";
                    }
                }
                else if (detial.contains("a5")){
                    if ((detial.charAt(4)-48) == 0){
                        detial = "工作模式人、车两类区分";
                    }
                    else{
                        detial = "工作模式车、非机动车、人三类区分";
                    }
                }
                else if (detial.contains("a7 ")){
                    if (Constants.PROTOCOL_VER == 0){
                        // A digit above 3 sets the distinguishing flag and has 4 removed. For
                        // example, '5' gives diff 5, then 1, so the width is (10-2)/10 = 0.8 m.
                        int diff = detial.charAt(4)-48;
                        flag = diff>3?" 区分人车":" 不区分人车";
                        if (diff>3)
                            diff-=4;
                        float width= (float)(10.0-diff*2)/10.0f;
                        detial = "横向宽度"+width+"m"+flag;
                    }
                    else if (Constants.PROTOCOL_VER == 1){
                        // falls back to the raw detail when the side byte is unknown
                        flag = detial;
                        // Characters 6 and 7 are read as the whole and tenth digits. For example,
                        // '1' and '5' give "1.5m" after the side label.
                        int whole = detial.charAt(6)-48;
                        int tenth = detial.charAt(7)-48;

                        if (detial.charAt(4) == '0')
                            flag = "右侧横向宽度-";
                        else if(detial.charAt(4) == '1')
                            flag = "左侧横向宽度";
                        flag+=whole+"."+tenth+"m";
                        detial = flag;
                    }

                }
                else if (detial.contains("a8 ")){
                    // Characters 3 and 4 form a two-digit number in tenths of a metre. For
                    // example, '2' and '5' give 25/10 = 2.5 m.
                    float distance= ((detial.charAt(3)-48)*10+detial.charAt(4)-48)/10.0f;
                    detial = "纵向距离"+distance+"m";
                }
                else if (detial.contains("ac ")|detial.contains("af ")){
                    flag = detial.contains("ac")?"落杆时间":"升杆时间";
                    // Everything after the three-character prefix must match a case exactly. Each
                    // listed hex value is a multiple of 0x0a (10), and the label shows it divided
                    // by 10 in seconds. For example, "32" (50) gives "5s". Any other text gives
                    // "0s".
                    switch (detial.substring(3)){
                        case "0a":{
                            flag+="1s";
                            break;
                        }
                        case "14":{
                            flag+="2s";
                            break;
                        }
                        case "1e":{
                            flag+="3s";
                            break;
                        }
                        case "28":{
                            flag+="4s";
                            break;
                        }
                        case "32":{
                            flag+="5s";
                            break;
                        }
                        case "3c":{
                            flag+="6s";
                            break;
                        }
                        default:{
                            flag+="0s";
                            break;
                        }
                    }
                    detial = flag;
                }
                else if (detial.contains("ab ")){
                    // Digits 0 to 3 map to the letters A to D. Any other character leaves the
                    // letter empty.
                    switch (detial.charAt(4) - 48){
                        case 0:flag="A";break;
                        case 1:flag = "B";break;
                        case 2:flag = "C";break;
                        case 3:flag = "D";break;
                        default:flag="";
                    }
                    detial = "对射设置"+flag;
                }
                else if (detial.contains("b8 ")){
                    // Digits other than 0 or 1 leave flag at its empty initial value, so only the
                    // prefix is logged.
                    switch (detial.charAt(4) - 48){
                        case 0:flag = "右偏";break;
                        case 1:flag = "左偏";break;
                    }
                    detial = "栏杆方位:"+flag;
                }
                // A detail containing "c3 ff" is logged as a clear-statistics action. Otherwise
                // the decoded text is logged, or the raw detail if no key matched.
                content += " 保存设置"+";"+(detial.contains("c3 ff")?"清空车辆统计信息":detial);
                break;
        }
        // The flag is set on every call, whatever the tag, after the entry has been stored.
        Constants.updateLog = true;
        Logger.i(tag, content);
    }
}
