/*
 * Contains no data members; any instance is equivalent to any other.
 */
package com.bratero.radar.events;

public class RequestSaveToFlashEvent {
    //RequestSaveToFlashEvent为空事件，通知UI需要保存参数配置
}
