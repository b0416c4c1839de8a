/*
 * Posted by NioService's update thread; getValue returns the XmodemSend result unchanged.
 */
package com.bratero.radar.events;

public class XmodemAbortEvent {
    //XmodemAbortEvent代表Xmodem传输终止事件，值为负数时传输终止时的错误代码
    private int ret;

    public XmodemAbortEvent(int ret){
        this.ret = ret;
    }

    public int getValue() {
        return ret;
    }
}
