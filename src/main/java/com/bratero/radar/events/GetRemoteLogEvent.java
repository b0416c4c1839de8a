/*
 * Wraps a list of LogModel entries, keeping the reference passed in and handing it back from
 * getLogs.
 */
package com.bratero.radar.events;

import com.bratero.radar.data.LogModel;

import java.util.List;

public class GetRemoteLogEvent {
    private List<LogModel> logs;

    public GetRemoteLogEvent(List<LogModel> dataList){
        this.logs = dataList;
    }

    public List<LogModel> getLogs() {
        return logs;
    }
}
