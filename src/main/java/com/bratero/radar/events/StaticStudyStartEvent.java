/*
 * Defines no members beyond the implicit constructor, so it carries no payload.
 */
package com.bratero.radar.events;

public class StaticStudyStartEvent {
    //StaticStudyStartEvent类为空事件，用于开始标定静态环境
}
