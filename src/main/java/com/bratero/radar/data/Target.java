/*
 * Target position and amplitude, built by Codec.doTargetDecode from each triple of reply fields.
 */
package com.bratero.radar.data;

public class Target {
    public double x = 0;
    public double y = 0;
    public int amp = 0;

    public Target(double x, double y, int amp) {
        this.x = x;
        this.y = y;
        this.amp = amp;
    }
}
