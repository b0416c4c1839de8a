/*
 * Pairs a user name with a command string; both are stored as given and returned unchanged by the
 * getters.
 */
package com.bratero.radar.events;

public class DeviceSaveConfigEvent {
    private String mUserName;
    private String cmd;
    public DeviceSaveConfigEvent(String userName, String cmd){
        this.mUserName = userName;
        this.cmd = cmd;
    }

    public String getUserName(){
        return mUserName;
    }

    public String getCommand() {
        return cmd;
    }
}
