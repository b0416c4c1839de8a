/*
 * Carries a connected flag and a device identifier. NioService posts it with the Wi-Fi MAC on
 * success and the fixed text UnknowDevice on failure.
 */
package com.bratero.radar.events;

public class DeviceConnectStateChangedEvent {
    private boolean isConnected;
    private String uuid;

    public DeviceConnectStateChangedEvent(boolean isConnected , String uuid){
        this.isConnected = isConnected;
        this.uuid = uuid;
    }

    public boolean isConnected(){
        return isConnected;
    }

    public String getUUID(){
        return uuid;
    }
}
