/*
 * Holds one log row's text fields, taken by position from a varargs array, and matches a keyword
 * against them.
 */
package com.bratero.radar.ui.model;

public class LogItem {

    private String time;
    private String user;
    private String dev;
    private String opera;
    private String detial;
    private boolean showDetial = false;
    private boolean showDev = false;

    /**
     * Items are read as time, user, dev, opera, detail. Index 3 is always read, so at least four
     * items are needed, or five when showDetial is true. dev and detial stay null when their flags
     * are false.
     */
    public LogItem(Boolean showDev, Boolean showDetial, String... items) {
        this.time = items[0];
        this.user = items[1];
        this.opera = items[3];
        if (showDev) {
            this.dev = items[2];
        }
        if (showDetial) {
            this.detial = items[4];
        }
        this.showDetial = showDetial;
        this.showDev = showDev;
    }

    public String getTime() {
        return time;
    }

    public String getUser() {
        return user;
    }

    public String getOpera() {
        return opera;
    }

    public String getDev() {
        return dev;
    }

    public String getDetial() {
        return detial;
    }

    public boolean showDetial() {
        return showDetial;
    }

    public boolean showDev() {
        return showDev;
    }

    /**
     * ORs substring tests over every non-null field; an empty string matches any item.
     */
    public boolean contains(String str) {
        boolean result = false;
        result |= time.contains(str);
        result |= user.contains(str);
        result |= opera.contains(str);
        if (dev != null) {
            result |= dev.contains(str);
        }
        if (detial != null) {
            result |= detial.contains(str);
        }
        return result;
    }
}
