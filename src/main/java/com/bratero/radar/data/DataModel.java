/*
 * Holds the radar's settings in public mutable fields with defaults. Codec.doConfigDecode
 * overwrites them from device replies, and RFTable stores a character byte that creatSetABCmd
 * offsets from 'A'.
 */
package com.bratero.radar.data;

public class DataModel {
    public Boolean ModeCar = true;
    public Integer WorkMode = 2;
    public Float Distance_X_M = 1.0f;
    public Float Distance_Y_M = 1.0f;
    public Float Distance_X_Right_M = 2.0f;
    public Float Distance_X_Left_M = 2.0f;
    public Float ProtectTime_S = 3.0f;
    public Float UpRiseTime_S = 3.0f;
    public Byte RFTable = 65;
    public String BarPosition = "Left";
    public Float BarPositionRange = 0.1f;
    public Integer BarType = 0;
    public Integer CarCnt = 0;
    public String SN = "";
    public String SNBoard = "";
    public String FirmVer = "";
    public String WiFiName = "";
    public String WiFiPwd = "";

}
