/*
 * Posted by NioService's update thread when XmodemSend returns zero or more.
 */
package com.bratero.radar.events;

public class XmodemFinishEvent {
    //XmodemFinishEvent代表Xmodem传输完成事件
    private int ret;

    public XmodemFinishEvent(int ret){
        this.ret = ret;
    }

    public int getValue() {
        return ret;
    }
}
