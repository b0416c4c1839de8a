/*
 * Holds fixed command text; getRequestData turns a command string into bytes using the platform
 * default charset.
 */
package com.bratero.radar.data;

public class CmdData {
    //自定义变量
    public static String[] CMD_REFRESH_ARRAY = new String[]{"c0 01"};
    public CmdData(String data) {

    }
    public static byte[] getRequestData(String data) {
        return data.getBytes();
    }
}
