/*
 * Exposes its success flag and type code as public mutable fields, without getters.
 */
package com.bratero.radar.events;

public class StudyFinishEvent {
    public boolean isSuccess;
    public int type;

    public StudyFinishEvent(boolean isSuccess, int type){
        this.isSuccess = isSuccess;
        this.type = type;
    }
}
