/*
 * Holds one back-point noise sample as range, angle and elevation, each 0.0 unless set. Codec's
 * protocol-1 noise parser builds one of these for each Elevation field it reads and posts the
 * filled array in an event.
 */
package com.bratero.radar.data;

public class BackPointBean {

    private Double Range = 0.0;
    private Double Angle = 0.0;
    private Double Elevation = 0.0;

    public  BackPointBean(){}
    public BackPointBean(Double Range, Double Angle, Double Elevation){
        this.Range = Range;
        this.Angle = Angle;
        this.Elevation = Elevation;
    }
    public void setRange(Double Range) {
        this.Range = Range;
    }
    public Double getRange() {
        return this.Range;
    }
    public void setAngle(Double Angle) {
        this.Angle = Angle;
    }
    public Double getAngle() {
        return this.Angle;
    }
    public void setElevation(Double Elevation) {
        this.Elevation = Elevation;
    }
    public Double getElevation() {
        return this.Elevation;
    }

}
