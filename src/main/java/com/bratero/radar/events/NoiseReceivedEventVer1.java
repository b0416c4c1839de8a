/*
 * Bundles an array of BackPointBean objects, an array of boxed Double values and a finished flag.
 * The arrays are held by reference, and Double elements may be null, unlike primitive doubles.
 */
package com.bratero.radar.events;

import com.bratero.radar.data.BackPointBean;

public class NoiseReceivedEventVer1 {
    //NoiseReceivedEventVer1事件用于通知UI有传感器数据输入
    private BackPointBean[] BackPointNoise;
    private Double[] doorNoise;
    private boolean finished;

    public NoiseReceivedEventVer1(BackPointBean[] BackPoint, Double[] doors,boolean finished){
        this.BackPointNoise = BackPoint;
        this.doorNoise = doors;
        this.finished = finished;
    }

    public BackPointBean[] getBackPointNoise() {
        return BackPointNoise;
    }

    public Double[] getDoorNoise(){
        return doorNoise;
    }

    public boolean isFinished() {
        return finished;
    }
}
