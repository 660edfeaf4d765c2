/*
 * Holds one position report for a device: identity, online flag, speed, heading, battery, signal,
 * locating type and times, distance, duration, ACC power status and a Point with coordinates. It
 * is Serializable through Pojo. getImgUrl is the only member with logic, deriving a display icon
 * URL from carrierIconUrl; every other member stores and returns its value unchanged.
 */
package com.company.project.model.jimimodel;

import android.text.TextUtils;

/**
 * 地理维度对象.
 */
public class Location implements Pojo {


    /** 设备id */
    private String deviceId;

    /** 设备名称 */
    private String deviceName;

    /** 设备类型 */
    private String deviceType;

    /** 在线状态 */
    private String onlineFlag;

    /** 移动速度 */
    private int movingSpeed;

    /** 移动方向 */
    private int movingDir;

    /** 电量 */
    private int electricQty;

    /** 信号强度 */
    private int signalInt;

    /** 车标图标URL */
    private String carrierIconUrl;

    /** 定位类型 */
    private String locatingType;

    /** 定位时间 */
    private String locatingTime;

    /** 上报时间 */
    private String reportTime;

    /** 距离 */
    private double distance;

    /** 持续时间 */
    private double duration;

    /**
     * The accessors sit above the field they use; the flag defaults to false and only
     * setInterpolation changes it in this class.
     */
    public boolean isInterpolation() {
        return isInterpolation;
    }

    public void setInterpolation(boolean interpolation) {
        isInterpolation = interpolation;
    }

    private boolean isInterpolation;

    /**
     * Null until setPoint is called, so code reading coordinates through getPoint must check it
     * first.
     */
    private Point point;

    public String getPowerStatus() {
        return powerStatus;
    }

    public void setPowerStatus(String powerStatus) {
        this.powerStatus = powerStatus;
    }

    /*ACC状态*/
    private String powerStatus;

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

    public int getMovingSpeed() {
        return movingSpeed;
    }

    public void setMovingSpeed(int movingSpeed) {
        this.movingSpeed = movingSpeed;
    }

    public int getMovingDir() {
        return movingDir;
    }

    public void setMovingDir(int movingDir) {
        this.movingDir = movingDir;
    }

    public int getElectricQty() {
        return electricQty;
    }

    public void setElectricQty(int electricQty) {
        this.electricQty = electricQty;
    }


    public int getSignalInt() {
        return signalInt;
    }

    public void setSignalInt(int signalInt) {
        this.signalInt = signalInt;
    }

    public String getLocatingTime() {
        return locatingTime;
    }

    public void setLocatingTime(String locatingTime) {
        this.locatingTime = locatingTime;
    }

    public String getLocatingType() {
        return locatingType;
    }

    public void setLocatingType(String locatingType) {
        this.locatingType = locatingType;
    }

    /**
     * Distance and duration are stored as given, with no unit conversion or rounding applied in
     * this class.
     */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getReportTime() {
        return reportTime;
    }

    public void setReportTime(String reportTime) {
        this.reportTime = reportTime;
    }

    public String getCarrierIconUrl() {
        return carrierIconUrl;
    }

    /**
     * Turns a ".gif" icon URL into a ".png" one, then replaces every remaining "gif" with
     * "red"; e.g. "a/gif/car.gif" becomes "a/red/car.png". The suffix test ignores case but
     * replace is case sensitive, so ".GIF" URLs only get the "gif" swap if lowercase text exists.
     * Null or empty URLs are returned unchanged.
     */
    public String getImgUrl() {
        String url = getCarrierIconUrl();
        // isEmpty runs before toLowerCase, so a null URL skips the branch instead of throwing.
        if (!TextUtils.isEmpty(url) && url.toLowerCase().endsWith(".gif")) {
            // The ".gif" replacement must run first: swapping "gif" first would turn ".gif" into
            // ".red" and leave nothing for the ".png" step, so "car.gif" would end as "car.red".
            url = url.replace(".gif", ".png").replace("gif", "red");
            return url;
        }
        // Non-gif URLs, including ".png" ones, come back exactly as stored.
        return url;

    }

    public void setCarrierIconUrl(String carrierIconUrl) {
        this.carrierIconUrl = carrierIconUrl;
    }

    public String getOnlineFlag() {
        return onlineFlag;
    }

    public void setOnlineFlag(String onlineFlag) {
        this.onlineFlag = onlineFlag;
    }
}
