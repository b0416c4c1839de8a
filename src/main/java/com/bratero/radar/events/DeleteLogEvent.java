/*
 * Carries one user name, stored as passed with no null or empty check.
 */
package com.bratero.radar.events;

public class DeleteLogEvent {
    private String mUserName;

    public DeleteLogEvent(String userName) {
        this.mUserName = userName;
    }

    public String getUserName() {
        return mUserName;
    }
}
