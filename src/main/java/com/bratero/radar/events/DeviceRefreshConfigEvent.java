/*
 * Has no fields or methods, so every instance is interchangeable.
 */
package com.bratero.radar.events;

public class DeviceRefreshConfigEvent {
    //定义一个空事件，用于刷新配置
}
