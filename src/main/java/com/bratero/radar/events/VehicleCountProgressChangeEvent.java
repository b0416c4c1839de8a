/*
 * Carries one int progress value, with no range check on what is passed.
 */
package com.bratero.radar.events;

public class VehicleCountProgressChangeEvent {
//    事件类用于车辆计数的进度返回

    private int progress;

    public VehicleCountProgressChangeEvent(int progress){
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
