/*
 * Carries a file path; NioService reads the firmware from it when the transfer starts.
 */
package com.bratero.radar.events;

public class UpdateFirmwareEvent {
    private String path;

    public UpdateFirmwareEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
