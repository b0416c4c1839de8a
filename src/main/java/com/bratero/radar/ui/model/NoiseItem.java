/*
 * Holds eight readings as display strings. Three constructors supply them: all "0.0" by default,
 * or the first eight values of an int or Double array.
 */
package com.bratero.radar.ui.model;

public class NoiseItem {

    private String value1;
    private String value2;
    private String value3;
    private String value4;
    private String value5;
    private String value6;
    private String value7;
    private String value8;

    public NoiseItem() {
        value1 = "0.0";  value2 = "0.0";  value3 = "0.0";  value4 = "0.0";
        value5 = "0.0";  value6 = "0.0";  value7 = "0.0";  value8 = "0.0";
    }

    public NoiseItem(int... values) {
        // Ints render without a decimal point, so 3 becomes "3", unlike the "0.0" default; at
        // least eight values are required, and any beyond the eighth are ignored.
        this.value1 = String.valueOf(values[0]);
        this.value2 = String.valueOf(values[1]);
        this.value3 = String.valueOf(values[2]);
        this.value4 = String.valueOf(values[3]);
        this.value5 = String.valueOf(values[4]);
        this.value6 = String.valueOf(values[5]);
        this.value7 = String.valueOf(values[6]);
        this.value8 = String.valueOf(values[7]);
    }

    public NoiseItem(Double... values) {
        // A null entry becomes 0.0 and is stored as "0.0"; 1.5 is stored as "1.5". As with the int
        // form, eight values are required.
        this.value1 = String.valueOf(values[0] == null ? 0.0 : values[0]);
        this.value2 = String.valueOf(values[1] == null ? 0.0 : values[1]);
        this.value3 = String.valueOf(values[2] == null ? 0.0 : values[2]);
        this.value4 = String.valueOf(values[3] == null ? 0.0 : values[3]);
        this.value5 = String.valueOf(values[4] == null ? 0.0 : values[4]);
        this.value6 = String.valueOf(values[5] == null ? 0.0 : values[5]);
        this.value7 = String.valueOf(values[6] == null ? 0.0 : values[6]);
        this.value8 = String.valueOf(values[7] == null ? 0.0 : values[7]);
    }

    public String getValue1() {
        return value1;
    }

    public String getValue2() {
        return value2;
    }

    public String getValue3() {
        return value3;
    }

    public String getValue4() {
        return value4;
    }

    public String getValue5() {
        return value5;
    }

    public String getValue6() {
        return value6;
    }

    public String getValue7() {
        return value7;
    }

    public String getValue8() {
        return value8;
    }
}
