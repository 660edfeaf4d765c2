/*
 * Bean for one alarm: five String fields and a Point, each with a getter and setter and no logic,
 * marked with the Pojo interface.
 */
package com.company.project.model.jimimodel;

/**
 * An alarm of a device (GetAlarms), with where the device was.
 */
public class Alarm implements Pojo {

    private String alarmId;
    private String alarmName;
    /**
     * The time is kept as text as received, so ordering alarms by it depends on the text's format
     * rather than on a parsed time.
     */
    private String alarmTime;
    private String deviceId;
    private String deviceName;
    /**
     * Held by reference and null until set, so a caller reading coordinates from getPoint() has to
     * check for null first.
     */
    private Point point;

    public String getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }
}
