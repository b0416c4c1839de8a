package com.bratero.radar;

/**
 * App-wide values. PROTOCOL_VER is read from Prefs when the app starts; the radar's address is a
 * setting (system properties radar.device.ip / radar.device.port) so a run can point it elsewhere.
 */
public class Constants {
    public static int PROTOCOL_VER = 0;
    public static String FIRMWARE_VERSION = "";
    public static String FIRMWARE_PATH = "";
    public static boolean updateLog = false;

    public static String DEVICE_IP = System.getProperty("radar.device.ip", "10.10.100.254");
    public static int DEVICE_PORT = Integer.getInteger("radar.device.port", 8899);
}
