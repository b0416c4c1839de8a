/*
 * Keeps a device address and type, exposed only as one combined string.
 */
package com.bratero.radar.events;

public class SetupDeviceInfoEvent {
    private String mDevAddr;
    private String mDevType;

    public SetupDeviceInfoEvent(String devAddr, String devType) {
        mDevAddr = devAddr;
        mDevType = devType;
    }

    public String getInfo() {
        // For example, dev and A give dev[A]; a null part prints as null.
        return mDevAddr + "[" + mDevType + "]";
    }
}
