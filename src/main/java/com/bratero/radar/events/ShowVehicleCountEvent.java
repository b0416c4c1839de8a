/*
 * Carries a number range and a date range, all fixed at construction. The dates stay plain strings
 * with no format check, and nothing requires fromNum to be at most toNum.
 */
package com.bratero.radar.events;

public class ShowVehicleCountEvent {
    private int fromNum;
    private int toNum;
    private String fromDate;
    private String toDate;

    public ShowVehicleCountEvent(int fromNum, int toNum, String fromDate, String toDate) {
        this.fromNum = fromNum;
        this.toNum = toNum;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public int getFromNum() {
        return fromNum;
    }

    public int getToNum() {
        return toNum;
    }

    public String getFromDate() {
        return fromDate;
    }

    public String getToDate() {
        return toDate;
    }
}
