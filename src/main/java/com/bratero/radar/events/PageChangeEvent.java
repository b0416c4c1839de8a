/*
 * Has no fields, so the event's type is its only content.
 */
package com.bratero.radar.events;

public class PageChangeEvent {
    //PageChangeEvent为空事件，用于通知UI切换页面
}
