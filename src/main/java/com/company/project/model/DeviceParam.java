/*
 * Carries a device-id string and a screen-size string as parameters, both kept as plain text.
 */
package com.company.project.model;

public class DeviceParam {
    /**
     * One String holds the ids; this class does no splitting of them.
     */
    private String deviceIds;
    private String screenSize;

    public String getDeviceIds() {
        return deviceIds;
    }

    public void setDeviceIds(String deviceIds) {
        this.deviceIds = deviceIds;
    }

    public String getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(String screenSize) {
        this.screenSize = screenSize;
    }
}
