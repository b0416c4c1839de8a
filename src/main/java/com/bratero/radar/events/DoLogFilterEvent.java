/*
 * Carries an int type and a keyword whose full-width colons become ASCII colons.
 */
package com.bratero.radar.events;

public class DoLogFilterEvent {
    private int type;
    private String keyWord;

    public DoLogFilterEvent(int type, String text) {
        this.type = type;
        // For example, a：b becomes a:b; a null text throws NullPointerException.
        this.keyWord = text.replace("：",":");
    }

    public int getType() {
        return type;
    }

    public String getKeyWord() {
        return keyWord;
    }
}
