/*
 * Declares no fields or methods, so it carries no payload at all.
 */
package com.bratero.radar.events;

public class EnvStudyStartEvent {
    //EnvStudyStartEvent类为空事件
}
