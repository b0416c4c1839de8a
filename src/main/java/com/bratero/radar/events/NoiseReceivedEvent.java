/*
 * Bundles three int arrays and a finished flag. The arrays are kept as references, not copies, so
 * a sender that keeps filling the same arrays changes what receivers read later.
 */
package com.bratero.radar.events;

public class NoiseReceivedEvent {
    //NoiseReceivedEvent事件用于通知UI有传感器数据输入
    private int[] InterNoise;
    private int[] ExterNoise;
    private int[] UpDownNoise;
    private boolean finished;

    public NoiseReceivedEvent(int[] Inter, int[] Exter, int[] UpDown, boolean finished){
        this.InterNoise = Inter;
        this.ExterNoise = Exter;
        this.UpDownNoise = UpDown;
        this.finished = finished;
    }

    public int[] getInterNoise() {
        return InterNoise;
    }

    public int[] getExterNoise() {
        return ExterNoise;
    }

    public int[] getUpDownNoise() {
        return UpDownNoise;
    }

    public boolean isFinished() {
        return finished;
    }
}
