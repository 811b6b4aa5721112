package com.mibevel.rearviewmirror.ui.camerapreview.event;

import java.util.Map;

/**
 * EventBus message: a name ("showwifiDialog", "devicestatus", "DuplicatedLogin", "showshareDialog")
 * and, for "devicestatus", each device serial with its online state.
 */
public class MessageEvent {
    private final String message;
    private final Map<String, Integer> devices;

    public MessageEvent(String message) {
        this(message, null);
    }

    public MessageEvent(String message, Map<String, Integer> devices) {
        this.message = message;
        this.devices = devices;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Integer> getDevices() {
        return devices;
    }
}
