/*
 * Wraps a list of Target objects; the getter returns the same reference that the constructor
 * received.
 */
package com.bratero.radar.events;

import com.bratero.radar.data.Target;

import java.util.List;

public class FindTargetsEvent {
    private List<Target> mTargetList;

    public FindTargetsEvent(List<Target> targetList) {
        mTargetList = targetList;
    }

    public List<Target> getTargets() {
        return mTargetList;
    }
}
