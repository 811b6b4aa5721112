package com.car.control.cloud;

/**
 * One bound device in the lists: user-given name (null when none), serial and online state
 * (0 offline, 1 online, 2 standby).
 */
public class DeviceItem {
    private String name;
    private final String serial;
    private int online;

    public DeviceItem(String name, String serial) {
        this.name = name;
        this.serial = serial;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerial() {
        return serial;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }
}
