/*
 * Bean of six String fields with a getter and setter each and no logic; every value, including the
 * member state changed on the phone, is kept as plain text.
 */
package com.company.project.model;

/**
 * One of a user's ships (GetNeighbors type 1); groupMemberState is also set on the phone while
 * members are picked for a group.
 */
public class ShipItem {

    private String deviceId;
    /**
     * deviceState is text, so comparing states needs equals rather than ==, e.g.
     * "1".equals(getDeviceState()).
     */
    private String deviceState;
    /**
     * Any caller holding this same object sees a changed member state at once, since the bean
     * keeps one shared field and makes no copy.
     */
    private String groupMemberState;
    private String shipNo;
    private String userId;
    private String userName;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(String deviceState) {
        this.deviceState = deviceState;
    }

    public String getGroupMemberState() {
        return groupMemberState;
    }

    public void setGroupMemberState(String groupMemberState) {
        this.groupMemberState = groupMemberState;
    }

    public String getShipNo() {
        return shipNo;
    }

    public void setShipNo(String shipNo) {
        this.shipNo = shipNo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
