/*
 * Declares nothing, so instances differ from each other only by identity.
 */
package com.bratero.radar.events;

public class FirmwareVerReceivedEvent {
    //FirmwareVerReceivedEvent为空事件
}
