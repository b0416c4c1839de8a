package com.bratero.radar.ui.model;

/**
 * Eight values, stored as display strings.
 */
public class NoiseItem {

    private String v1;
    private String v2;
    private String v3;
    private String v4;
    private String v5;
    private String v6;
    private String v7;
    private String v8;

    public NoiseItem() {
        v1 = "0.0";  v2 = "0.0";  v3 = "0.0";  v4 = "0.0";
        v5 = "0.0";  v6 = "0.0";  v7 = "0.0";  v8 = "0.0";
    }

    /**
     * Needs at least eight ints; extra ones are ignored. Ints give text like "5", not "5.0" as in
     * the default.
     */
    public NoiseItem(int... i) {
        this.v1 = String.valueOf(i[0]);
        this.v2 = String.valueOf(i[1]);
        this.v3 = String.valueOf(i[2]);
        this.v4 = String.valueOf(i[3]);
        this.v5 = String.valueOf(i[4]);
        this.v6 = String.valueOf(i[5]);
        this.v7 = String.valueOf(i[6]);
        this.v8 = String.valueOf(i[7]);
    }

    /**
     * Null entries become "0.0", matching the no-argument constructor. Fewer than eight values
     * throws.
     */
    public NoiseItem(Double... v) {
        this.v1 = String.valueOf(v[0] == null ? 0.0 : v[0]);
        this.v2 = String.valueOf(v[1] == null ? 0.0 : v[1]);
        this.v3 = String.valueOf(v[2] == null ? 0.0 : v[2]);
        this.v4 = String.valueOf(v[3] == null ? 0.0 : v[3]);
        this.v5 = String.valueOf(v[4] == null ? 0.0 : v[4]);
        this.v6 = String.valueOf(v[5] == null ? 0.0 : v[5]);
        this.v7 = String.valueOf(v[6] == null ? 0.0 : v[6]);
        this.v8 = String.valueOf(v[7] == null ? 0.0 : v[7]);
    }

    public String getV1() {
        return v1;
    }

    public String getV2() {
        return v2;
    }

    public String getV3() {
        return v3;
    }

    public String getV4() {
        return v4;
    }

    public String getV5() {
        return v5;
    }

    public String getV6() {
        return v6;
    }

    public String getV7() {
        return v7;
    }

    public String getV8() {
        return v8;
    }
}
