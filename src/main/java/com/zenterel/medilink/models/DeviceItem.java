package com.zenterel.medilink.models;

import java.util.Date;

/**
 * One signed-in device from api/devices: its name, last sign-in date and the key that
 * api/deldevice takes.
 */
public class DeviceItem {
    private String name;
    private Date date;
    private String key;

    public DeviceItem(String name, Date date, String key) {
        this.name = name;
        this.date = date;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }

    public String getKey() {
        return key;
    }
}
