/*
 * Carries one success flag, read back through getResult rather than an is-getter.
 */
package com.bratero.radar.events;

public class LoginEvent {
    private boolean mSuccess;

    public LoginEvent(boolean success){
        this.mSuccess = success;
    }

    public boolean getResult() {
        return mSuccess;
    }
}
