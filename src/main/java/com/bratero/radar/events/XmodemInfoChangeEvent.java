/*
 * Carries display text, a type code and an int progress; NioService's infoUpdateNative posts it
 * with type 0. The field's default of 0 is always replaced by the constructor value.
 */
package com.bratero.radar.events;

public class XmodemInfoChangeEvent {
    //XmodemInfoChangeEvent用于Xmodem升级过程中向UI层反馈传输进度
    private String mInfo;//升级信息
    private int mType;//升级信息类型
    private int progress = 0;//类型为0时为升级进度，数值为百分比

    public XmodemInfoChangeEvent(String info,int type,int progress){
        this.mInfo = info;
        this.mType = type;
        this.progress = progress;
    }

    public String getInfo() {
        return mInfo;
    }

    public int getProgress() {
        return progress;
    }

    public int getType() {
        return mType;
    }
}
