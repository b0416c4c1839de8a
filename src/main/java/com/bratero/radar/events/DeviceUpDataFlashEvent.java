/*
 * Reports one boolean outcome, fixed at construction and read through isSuccess.
 */
package com.bratero.radar.events;

public class DeviceUpDataFlashEvent {
    private boolean success;

    public DeviceUpDataFlashEvent(boolean success){
        this.success = success;
    }

    public boolean isSuccess(){
        return success;
    }
}
