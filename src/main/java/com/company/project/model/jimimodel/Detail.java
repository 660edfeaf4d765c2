/*
 * Flat bean for one device's details: eighteen String fields and one Location, each with a getter
 * and setter and nothing else, so every value is exactly what was set and null otherwise. No field
 * depends on another, and the bean keeps no derived values.
 */
package com.company.project.model.jimimodel;

/**
 * Device details (GetDetail): the device, its ship and owner, and its last position.
 * location1 is the address of that position as text.
 */
public class Detail implements Pojo {

    /**
     * userName and ownerUser are separate fields, and nothing here keeps them equal.
     */
    private String userName;
    private String deviceType;
    private String identityCardNo;
    private String phoneNo;
    private String deviceId;
    /**
     * imeiNo, bdCardNo and mmsi are Strings, so any leading zeros survive; parsing one into a long
     * would drop them.
     */
    private String imeiNo;
    private String bdCardNo;
    private String shipName;
    private String mmsi;
    private String callSign;
    private String shipNo;
    private String shipTypeName;
    private String regionName;
    private String portName;
    private String shipTexture;
    private String ownerUser;
    /**
     * The expiration is plain text, so deciding whether it has passed means parsing it first.
     */
    private String expiration;
    /**
     * location and location1 are set independently, so a screen may find one filled and the other
     * null.
     */
    private Location location;
    private String location1;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getIdentityCardNo() {
        return identityCardNo;
    }

    public void setIdentityCardNo(String identityCardNo) {
        this.identityCardNo = identityCardNo;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getImeiNo() {
        return imeiNo;
    }

    public void setImeiNo(String imeiNo) {
        this.imeiNo = imeiNo;
    }

    public String getBdCardNo() {
        return bdCardNo;
    }

    public void setBdCardNo(String bdCardNo) {
        this.bdCardNo = bdCardNo;
    }

    public String getShipName() {
        return shipName;
    }

    public void setShipName(String shipName) {
        this.shipName = shipName;
    }

    public String getMmsi() {
        return mmsi;
    }

    public void setMmsi(String mmsi) {
        this.mmsi = mmsi;
    }

    public String getCallSign() {
        return callSign;
    }

    public void setCallSign(String callSign) {
        this.callSign = callSign;
    }

    public String getShipNo() {
        return shipNo;
    }

    public void setShipNo(String shipNo) {
        this.shipNo = shipNo;
    }

    public String getShipTypeName() {
        return shipTypeName;
    }

    public void setShipTypeName(String shipTypeName) {
        this.shipTypeName = shipTypeName;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public String getShipTexture() {
        return shipTexture;
    }

    public void setShipTexture(String shipTexture) {
        this.shipTexture = shipTexture;
    }

    public String getOwnerUser() {
        return ownerUser;
    }

    public void setOwnerUser(String ownerUser) {
        this.ownerUser = ownerUser;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getLocation1() {
        return location1;
    }

    public void setLocation1(String location1) {
        this.location1 = location1;
    }
}
