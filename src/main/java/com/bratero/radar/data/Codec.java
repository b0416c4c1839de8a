/*
 * Builds short command strings for the radar from setting values, and parses the radar's text
 * replies. doConfigDecode works in one of two modes. While setCheckNoise(true) is in force, it
 * treats each reply as part of a noise dump and builds up the data in fields across calls. It
 * posts an EventBus event when a dump completes or aborts. Otherwise it splits the reply into
 * lines, writes the settings it recognises into the given DataModel, and posts events for
 * firmware, flash and vehicle-count lines. Because the noise state carries over between calls,
 * replies must be passed in the order they arrive, and Constants.PROTOCOL_VER selects the reply
 * format.
 */
package com.bratero.radar.data;

import com.bratero.radar.Constants;
import com.bratero.radar.RadarApp;
import com.bratero.radar.events.DeviceUpDataFlashEvent;
import com.bratero.radar.events.FirmwareVerReceivedEvent;
import com.bratero.radar.events.GetVehicleCountEvent;
import com.bratero.radar.events.NoiseReceivedEvent;
import com.bratero.radar.events.NoiseReceivedEventVer1;
import com.bratero.radar.events.VehicleCountProgressChangeEvent;
import com.bratero.radar.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;

public class Codec {

    /**
     * Suffix table for creatSetTimeCmd; the caller's index chooses the entry.
     */
    private String[] timeTable = new String[]{"00", "0a", "14", "1e", "28", "32", "3c"};

    /**
     * When true, doConfigDecode reads replies as noise data instead of settings; an "AT" field or
     * a completed protocol-0 dump clears it.
     */
    private boolean checkNoise = false;
    /**
     * Index within the current noise block; in protocol 0 it is also checked by
     * checkNoiseEnoughData.
     */
    private int noiseCount = 0;
    /**
     * Protocol-0 block selector: 0 is InterNoise, 1 is ExterNoise and 2 is UpDownNoise.
     */
    private int currentNoise = 0;
    private int[] InterNoise = new int[128];//128不要改
    private int[] ExterNoise = new int[128];//128不要改
    private int[] UpDownNoise = new int[128];//128不要改
    /**
     * Protocol-1 back points, filled up to noiseSize entries, which is read from the header field.
     */
    private BackPointBean[] BackPointNoise = new BackPointBean[63];
    /**
     * Door noise values; the event is posted once indices 0 to 114 are filled.
     */
    private Double[] DoorNoise = new Double[128];
    /**
     * "Point" or "Door"; it carries over between replies so that continuation fields go to the
     * right array.
     */
    private String noiseType = "";
    private int noiseSize = 0;

    private String TAG = "Codec";

    /**
     * The correction minus 2 is appended after "a5 0", so a correction of 5 gives "a5 03".
     */
    public String creatSetA5Cmd(Integer correction) {
        return "a5 0" + (correction - 2);
    }

    public String creatSetADCmd(boolean open) {
        return "ad " + (open ? "01" : "00");
    }

    public String creatSetA7Cmd(Float distance, boolean distinguish) {
        // Distance 0.4 gives (10-4)/2=3, which is "a7 03", or "a7 07" with distinguish.
        int d = (int) ((10 - distance * 10) / 2);
        String command;
        if (distinguish) {
            command = "a7 " + "0" + (d + 4);
        } else {
            command = "a7 " + "0" + d;
        }
        return command;
    }

    /**
     * Side "L" gives 01 and any other side gives 00. The distance is written in tenths,
     * zero-padded to two digits, so 0.5 with "L" gives "a7 01 05" and 1.5 with "R" gives "a7 00
     * 15".
     */
    public String creatSetA7Cmd(Float distance, String side) {
        int vl = (int) (distance * 10);
        String command = "a7 ";
        if (side.equals("L")) command += "01 ";
        else command += "00 ";
        if (vl >= 10) {
            command += String.valueOf(vl);
        } else {
            command += "0" + String.valueOf(vl);
        }
        return command;
    }

    /**
     * In protocol 0 this is true only when collection has stopped and the counters rest at block
     * 2, index 127, which is where the completion path leaves them; an "AT" abort resets them to
     * 0, so it reads false. In other protocols it is true whenever collection is off.
     */
    public boolean checkNoiseEnoughData() {
        if (Constants.PROTOCOL_VER == 0) {
            return !checkNoise & currentNoise == 2 & noiseCount == 127;
        } else {
            return !checkNoise;
        }
    }

    /**
     * Starting resets the counters, so a finished dump still reads as complete after collection
     * stops. Starting allocates new arrays instead of clearing the old ones, because already
     * posted events keep references to them.
     */
    public void setCheckNoise(boolean check) {
        checkNoise = check;
        noiseSize = 0;
        noiseType = "";
        if (check) {
            currentNoise = 0;
            noiseCount = 0;
            InterNoise = new int[128];
            ExterNoise = new int[128];
            UpDownNoise = new int[128];
            DoorNoise = new Double[128];
            BackPointNoise = new BackPointBean[63];
        }
    }

    /**
     * An index past the end of the table gives an empty string; a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public String creatSetTimeCmd(String pre, int index) {
        if (timeTable.length > index) {
            return pre + timeTable[index];
        } else {
            return "";
        }

    }

    /**
     * The distance is written in tenths with zero padding: 0.5 gives "a8 05" and 2.5 gives "a8
     * 25".
     */
    public String creatSetA8Cmd(Float distance) {
        int vl = (int) (distance * 10.0f);
        if (vl >= 10) {
            return "a8 " + String.valueOf(vl);
        } else {
            return "a8 0" + String.valueOf(vl);
        }
    }

    /**
     * "Left" gives 01 and anything else gives 00. The range is written in tenths followed by a
     * literal 0 with no padding, so "Left" with 1.5 gives "b1 01 150".
     */
    public String creatSetB1Cmd(String pos, double range) {
        String head = (pos.equals("Left")) ? "b1 01 " : "b1 00 ";
        int tenths = (int) (range * 10);
        return head + tenths + "0";
    }

    /**
     * Mode 0 gives "bf 01"; any other mode returns the word "study" instead of a command.
     */
    public String creatSetBFCmd(Integer mode) {
        if (mode == 0) {
            return "bf 01";
        } else {
            return "study";
        }
    }

    /**
     * The byte is offset from 65, the code of 'A', so table 'C' (67) gives "ab 02"; this matches
     * how doConfigDecode stores RFTable.
     */
    public String creatSetABCmd(Byte table) {
        int d = table - 65;
        String head = "ab ";
        String body = "0";
        String footer = "" + d;
        return head + body + footer;
    }

    /**
     * Expects a count field, then three fields per target (x, y, amplitude), then one trailing
     * field. If the field total does not match the count, it returns an empty list.
     */
    public List<Target> doTargetDecode(byte[] respBts) {
        String[] configStrs = new String(respBts, 0, respBts.length).split(",");
        List<Target> targets = new ArrayList<>();

        if (configStrs != null) {
            // Takes the text after the last '=', so both "n=2" and a bare "2" read as 2.
            int n = Integer.parseInt(configStrs[0].split("=")[configStrs[0].split("=").length - 1]);
            // For example, a count of 2 needs 8 fields: the count, 6 values and the trailing
            // field, which gives two targets.
            if (configStrs.length - 2 == n * 3) {
                for (int i = 1; i < configStrs.length - 1; i += 3) {
                    String vx = configStrs[i].split("=")[configStrs[i].split("=").length - 1];
                    String vy = configStrs[i + 1].split("=")[configStrs[i + 1].split("=").length - 1];
                    String amp = configStrs[i + 2].split("=")[configStrs[i + 2].split("=").length - 1];
                    // The coordinates are parsed as float and then widened, so they keep only
                    // float precision.
                    double x = Float.parseFloat(vx);
                    double y = Float.parseFloat(vy);
                    int a = Integer.parseInt(amp);
                    targets.add(new Target(x, y, a));
                }
            }
        }
        return targets;
    }

    /**
     * When the preference is on, it first shows the raw reply as a toast, and then decodes it as
     * noise or as settings depending on checkNoise.
     */
    public void doConfigDecode(DataModel dataModel, byte[] respBts) {
        String reply = new String(respBts, 0, respBts.length);
        if (Prefs.getInstance(RadarApp.AppContext).getShowConfigData()) {
            ToastCompat.makeText(RadarApp.AppContext, reply, ToastCompat.LENGTH_SHORT).show();
        }
        if (checkNoise) {
            // CRLF is removed rather than used as a separator, so values that span lines in the
            // reply are split only on commas.
            String[] str_noise = reply.replace("\r\n", "").split(",");
            if (Constants.PROTOCOL_VER == 0) {
                for (String str : str_noise) {
                    // Any field containing "AT" ends the dump. It installs fresh zeroed arrays and
                    // posts a failed event that carries them.
                    if (str.contains("AT")) {
                        currentNoise = 0;
                        noiseCount = 0;
                        InterNoise = new int[128];
                        ExterNoise = new int[128];
                        UpDownNoise = new int[128];
                        checkNoise = false;
                        EventBus.getDefault().post(new NoiseReceivedEvent(InterNoise, ExterNoise, UpDownNoise, false));
                        return;
                    }
                    // A header field of the form "Name: value" starts its block at index 0 and
                    // sets the counter to 1; the bare numbers after it fill the following indices.
                    if (str.contains("InterNoise")) {
                        noiseCount = 1;
                        currentNoise = 0;
                        InterNoise[0] = Integer.parseInt(str.split(":")[1].trim());
                    } else if (str.contains("ExterNoise")) {
                        noiseCount = 1;
                        currentNoise = 1;
                        ExterNoise[0] = Integer.parseInt(str.split(":")[1].trim());
                    } else if (str.contains("UpDownNoise")) {
                        noiseCount = 1;
                        currentNoise = 2;
                        UpDownNoise[0] = Integer.parseInt(str.split(":")[1].trim());
                    } else {
                        switch (currentNoise) {
                            case 0:
                                InterNoise[noiseCount] = Integer.parseInt(str.trim());
                                break;
                            case 1:
                                ExterNoise[noiseCount] = Integer.parseInt(str.trim());
                                break;
                            case 2:
                                UpDownNoise[noiseCount] = Integer.parseInt(str.trim());
                                // Completion is posted at UpDownNoise index 127, before the
                                // increment. The counters stay at block 2, index 127, and
                                // collection stops.
                                if (noiseCount == 127) {
                                    checkNoise = false;
                                    EventBus.getDefault().post(new NoiseReceivedEvent(InterNoise, ExterNoise, UpDownNoise, true));
                                    return;
                                }
                                break;
                        }
                        // After 128 values the block advances, so once InterNoise[127] is stored
                        // the next value goes to ExterNoise[0].
                        noiseCount++;
                        if (noiseCount == 128) {
                            currentNoise++;
                            noiseCount = 0;
                        }
                    }
                }
            } else if (Constants.PROTOCOL_VER == 1) {
                // These locals restart at 0.0 on every call, so Range and Angle only pair with an
                // Elevation from the same reply.
                double tempRan = 0.0;
                double tempAni = 0.0;
                for (String str : str_noise) {
                    if (str.contains("AT")) {
                        noiseCount = 0;
                        noiseSize = 0;
                        BackPointNoise = new BackPointBean[63];
                        checkNoise = false;
                        EventBus.getDefault().post(new NoiseReceivedEventVer1(null, null, false));
                        return;
                    }
                    // In Point mode, an Elevation field completes the point at noiseCount. With
                    // noiseSize 3, the points fill indices 0 to 2 and the third one triggers the
                    // post. Because a field containing "Range" is consumed here, a later header
                    // line never reaches the BackPoint branch below once in Point mode.
                    if (noiseType.equals("Point")) {
                        if (str.contains("Range")) {
                            tempRan = Double.parseDouble(str.split(" = ")[1]);
                            continue;
                        }
                        if (str.contains("Angle")) {
                            tempAni = Double.parseDouble(str.split(" = ")[1]);
                            continue;
                        }
                        if (str.contains("Elevation")) {
                            double tempE = Double.parseDouble(str.split(" = ")[1]);
                            BackPointNoise[noiseCount] = new BackPointBean(tempRan, tempAni, tempE);
                            if (noiseCount + 1 == noiseSize) {
                                noiseCount = 0;
                                noiseSize = 0;
                                EventBus.getDefault().post(new NoiseReceivedEventVer1(BackPointNoise, null, true));
                                return;
                            } else {
                                noiseCount++;
                                continue;
                            }
                        }
                    } else if (noiseType.equals("Door")) {
                        if (str.contains("AT")) {
                            DoorNoise[noiseCount] = 0.0;
                        } else {
                            // The "CFarAmpNoise:" prefix is removed, so both a repeated header and
                            // a bare number parse as a value.
                            DoorNoise[noiseCount] = Double.parseDouble(str.trim().replace("CFarAmpNoise:", ""));
                        }
                        noiseCount++;
                        // The door event is posted after 115 values; this path leaves checkNoise
                        // as it is.
                        if (noiseCount == 115) {
                            EventBus.getDefault().post(new NoiseReceivedEventVer1(null, DoorNoise, true));
                            return;
                        }
                    }
                    // The two characters before ':' give the point count, with a space read as 0:
                    // "BackPoint 7: Range = 1.5" gives noiseSize 7 and tempRan 1.5. A BackPoint
                    // field without "Range" posts the current array at once.
                    if (str.contains("BackPoint")) {
                        noiseType = "Point";
                        noiseCount = 0;
                        if (str.contains("Range")) {
                            int indexM = str.indexOf(":");
                            noiseSize = Integer.parseInt(str.substring(indexM - 2, indexM).replace(" ", "0"));
                            tempRan = Double.parseDouble(str.split(" = ")[1]);
                        } else {
                            noiseSize = 0;
                            EventBus.getDefault().post(new NoiseReceivedEventVer1(BackPointNoise, null, true));
                            return;
                        }
                    } else if (str.contains("CFarAmpNoise")) {
                        // The door header sets index 0 from the value after ':' and continues from
                        // index 1.
                        noiseType = "Door";
                        noiseCount = 1;
                        currentNoise = 0;
                        DoorNoise[0] = Double.parseDouble(str.split(":")[1].trim());
                    }
                }
            }
        } else {
            // Tests are substring matches tried in order, so more specific keys must come first: a
            // SetLeftRange line also contains "Range", and an SN1 line may also contain "SN2".
            String[] configStrs = reply.split("\\r\\n");
            for (String cfg : configStrs) {
                if (cfg.contains("Mode")) {
                    // The text before "Mode" sets ModeCar (true only for "Car"), and the text
                    // after it, without "m", is the X distance: "CarMode1.5m" gives true and 1.5.
                    String[] valueStr = cfg.split("Mode");
                    dataModel.ModeCar = valueStr[0].equals("Car");
                    dataModel.Distance_X_M = Float.valueOf(valueStr[1].replace("m", ""));
                } else if (cfg.contains("WorkMod")) {
                    dataModel.WorkMode = cfg.contains("motor") ? 3 : 2;
                } else if (cfg.contains("Distinguished")) {
                    dataModel.ModeCar = !cfg.contains("Not");
                } else if (cfg.contains("SetLeftRange")) {
                    // The value after '=' has "m" and "-" removed, so "=-1.5m" stores 1.5.
                    dataModel.Distance_X_Left_M = Float.valueOf(cfg.split("=")[1].replace("m", "").replace("-", ""));
                } else if (cfg.contains("SetRightRange")) {
                    dataModel.Distance_X_Right_M = Float.valueOf(cfg.split("=")[1].replace("m", "").replace("-", ""));
                } else if (cfg.contains("Range")) {
                    dataModel.Distance_Y_M = Float.valueOf(cfg.split("=")[1].replace("m", "").replace("-", ""));
                } else if (cfg.contains("FreqTable")) {
                    String[] valueStr = cfg.split("FreqTable");
                    // Stores the byte of the first character after "FreqTable", so "FreqTableC"
                    // stores 67.
                    dataModel.RFTable = valueStr[1].getBytes()[0];
                } else if (cfg.contains("UpRiseTime")) {
                    // The first '=' value up to 's' is ProtectTime_S and the second is
                    // UpRiseTime_S, so "=3s" followed by "=5s" gives 3 and 5.
                    String valueStr1 = cfg.split("=")[1];
                    String valueStr2 = cfg.split("=")[2];
                    dataModel.ProtectTime_S = Float.parseFloat(valueStr1.split("s")[0]);
                    dataModel.UpRiseTime_S = Float.parseFloat(valueStr2.split("s")[0]);
                } else if (cfg.contains("BarLeft")) {
                    dataModel.BarPosition = "Left";
                } else if (cfg.contains("BarRight")) {
                    dataModel.BarPosition = "Right";
                } else if (cfg.contains("BrakeBar")) {
                    dataModel.BarType = 1;
                } else if (cfg.contains("StraightBar")) {
                    dataModel.BarType = 0;
                }else if (cfg.contains("BrakeShift")) {
                    // The sign picks the side: a positive value means Right, and zero or a
                    // negative value means Left, with the magnitude kept, so -0.3 gives Left and
                    // 0.3.
                    Float vf = Float.parseFloat(cfg.split("=")[1].replace(" ",""));
                    if(vf > 0)
                        dataModel.BarPosition = "Right";
                    else {
                        dataModel.BarPosition = "Left";
                        vf *= -1;
                    }
                    dataModel.BarPositionRange  = vf;
                } else if (cfg.contains("CarCnt")) {
                    dataModel.CarCnt = Integer.valueOf(cfg.split("=")[1]);
                } else if (cfg.contains("SN1")) {
                    // "SN1:ABCSN2:XYZ" splits on ':' into SN "ABC" (text before "SN2") and SNBoard
                    // "XYZ".
                    String[] sn1 = cfg.split("\\:");
                    if (cfg.contains("SN2")) {
                        dataModel.SNBoard = sn1[2];
                    }
                    dataModel.SN = sn1[1].split("SN2")[0];
                } else if (cfg.equals("UpDataFlash") || cfg.equals("ClearnFlash")) {
                    EventBus.getDefault().post(new DeviceUpDataFlashEvent(true));
                } else if (cfg.contains("SN2") && !cfg.contains("SN1")) {
                    String[] sn2 = cfg.split("\\:");
                    if (sn2.length > 1) {
                        dataModel.SNBoard = sn2[1];
                    }
                } else if (cfg.contains("WIFI_NAME")) {
                    dataModel.WiFiName = cfg.split("\\:")[1];
                } else if (cfg.contains("WIFI_PASSWORD:")) {
                    dataModel.WiFiPwd = cfg.split("\\:")[1];
                } else if (cfg.contains("BrateRo")) {
                    // The version is also copied to the global Constants.FIRMWARE_VERSION before
                    // the event is posted, so subscribers can read it there.
                    dataModel.FirmVer = cfg.split(":")[1];
                    Constants.FIRMWARE_VERSION = dataModel.FirmVer;
                    EventBus.getDefault().post(new FirmwareVerReceivedEvent());
                } else if (cfg.contains("NoneLog")) {
                    EventBus.getDefault().post(new GetVehicleCountEvent("NoneLog"));
                } else if (cfg.contains("ClearLog")) {
                    EventBus.getDefault().post(new GetVehicleCountEvent("ClearLog"));
                } else if (cfg.contains("Total")) {
                    String[] vehicleArry = cfg.split("\\,");
                    // The Index value is the text after "Index" that lies between '=' and the next
                    // comma.
                    String strIdx = cfg.split("Index")[1].split("=")[1].split("\\,")[0];
                    // Total is rounded down to a multiple of 8, e.g. 37 becomes 32; a total under 8
                    // is kept as it is. Progress is Index*100/total in integer math: Index 16 of 32
                    // gives 50. Events are posted only when the line has exactly four comma fields.
                    int total = Integer.parseInt(vehicleArry[0].split("=")[1]) / 8 * 8;
                    if (total == 0) total = Integer.parseInt(vehicleArry[0].split("=")[1]);
                    if (vehicleArry.length == 4) {
                        EventBus.getDefault().post(new GetVehicleCountEvent(cfg));
                        EventBus.getDefault().post(new VehicleCountProgressChangeEvent(Integer.parseInt(strIdx) * 100 / total));
                    }
                }
            }
        }
    }
}
