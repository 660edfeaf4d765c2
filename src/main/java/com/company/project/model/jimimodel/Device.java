/*
 * Serializable device record carrying identity, group and owner data, card numbers, shipment
 * fields and status codes, held as strings and exposed through getters and setters. The is*
 * predicates turn those codes into booleans: onlineFlag drives isOnline, isOffline, isJingZhi,
 * isXingShi and isZhuXiao; activeFlag gates isOnline, isOffline and isActive; deviceState drives
 * the isNeighbor* trio; shipState drives isCancel. Each predicate compares a literal against the
 * field, so a null code yields false instead of throwing. getItemType lets a multi-type list
 * adapter choose its layout.
 */
package com.company.project.model.jimimodel;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.List;

/**
 * 设备
 */
public class Device implements Pojo, MultiItemEntity,Serializable {


    /**
     * Primitive int like movingSpeed and showOperation, so an unset value reads as 0 and cannot be
     * told apart from a real zero reading.
     */
    private int electricQty;
    /** 车标图标URL */
    private String carrierIconUrl;
    /*运营商名字*/
    private String carrierName;
    /*设备状态 此字段 为 工作状态*/
    private String deviceState;
    /** 设备码 */
    private String deviceId;
    /**
     * Null until setFenceIds is called; the setter stores and the getter returns the same list
     * reference, so callers must null-check before iterating and changes to that list are seen
     * here.
     */
    private List<String> fenceIds;
    /** 设备编号 */
    private String extraCode;
    /** 设备名称 */
    private String deviceName;
    /** 设备类型 */
    private String deviceType;
    /** bd卡号  */
    private String bdCardNo;
    /** 设备是否在线 0-不在线，1-在线,2.为行驶状态 */
    private String onlineFlag;
    /** 设备为是否激活 0-未激活，1-激活 */
    private String activeFlag;
    /** 速度 */
    private int movingSpeed;
    /** 组名 */
    private String groupName;
    /** 所属分组id */
    private String groupId;
    /** 所属用户id */
    private String ownerId;
    /** 到期日期 */
    private String expiration;
    /** 绑定手机号 */
    private String binderPhoneNo;
    /** 上次上报时间 */
    private String updateTime;
    private String simCardNo;
    private String location;
    private String ownerName;
    private String registerFlag;
    private int showOperation;
    private String reportTime;/*不知道是不是上报时间*/
    private String shipName;
    private String shipNo;
    private String groupMemberState;
    private String DismantleFlag;
    private String powerStatus;
    private String userId;
    private String finalUserId;
    private String sosFlag;
    private String createGroupUser;//创建用户名
    private String shipState;
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getExtraCode() {
        return extraCode;
    }

    public void setExtraCode(String extraCode) {
        this.extraCode = extraCode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getOnlineFlag() {
        return onlineFlag;
    }


    public void setOnlineFlag(String onlineFlag) {
        this.onlineFlag = onlineFlag;
    }

    public String getBdCardNo() {
        return bdCardNo;
    }

    public void setBdCardNo(String bdCardNo) {
        this.bdCardNo = bdCardNo;
    }

    public String getSimCardNo() {
        return simCardNo;
    }

    public void setSimCardNo(String simCardNo) {
        this.simCardNo = simCardNo;
    }

    public String getActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(String activeFlag) {
        this.activeFlag = activeFlag;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }


    public int getMovingSpeed() {
        return movingSpeed;
    }

    public void setMovingSpeed(int movingSpeed) {
        this.movingSpeed = movingSpeed;
    }


    public int getElectricQty() {
        return electricQty;
    }

    public void setElectricQty(int electricQty) {
        this.electricQty = electricQty;
    }

    public String getCarrierIconUrl() {
        return carrierIconUrl;
    }

    public void setCarrierIconUrl(String carrierIconUrl) {
        this.carrierIconUrl = carrierIconUrl;
    }


    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public List<String> getFenceIds() {
        return fenceIds;
    }

    public void setFenceIds(List<String> fenceIds) {
        this.fenceIds = fenceIds;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public String getBinderPhoneNo() {
        return binderPhoneNo;
    }

    public void setBinderPhoneNo(String binderPhoneNo) {
        this.binderPhoneNo = binderPhoneNo;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getRegisterFlag() {
        return registerFlag;
    }

    public void setRegisterFlag(String registerFlag) {
        this.registerFlag = registerFlag;
    }

    public  int getShowOperation() {
        return showOperation;
    }

    public void setShowOperation(int showOperation) {
        this.showOperation = showOperation;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getReportTime() {
        return reportTime;
    }

    public void setReportTime(String reportTime) {
        this.reportTime = reportTime;
    }


    public String getDismantleFlag() {
        return DismantleFlag;
    }

    /**
     * The parameter differs from the capitalised field only in case, so the plain assignment
     * reaches the field without needing this.
     */
    public void setDismantleFlag(String dismantleFlag) {
        DismantleFlag = dismantleFlag;
    }


    public String getPowerStatus() {
        return powerStatus;
    }

    public void setPowerStatus(String powerStatus) {
        this.powerStatus = powerStatus;
    }


    public String getSosFlag() {
        return sosFlag;
    }

    public void setSosFlag(String sosFlag) {
        this.sosFlag = sosFlag;
    }

    public String getCreateGroupUser() {
        return createGroupUser;
    }

    public void setCreateGroupUser(String createGroupUser) {
        this.createGroupUser = createGroupUser;
    }

    /**
     * Always 1, so every Device uses the same view type in a multi-item adapter; an entity in the
     * same list that returns another value gets its own layout.
     */
    @Override
    public int getItemType() {
        return 1;
    }

    /**
     * True only when onlineFlag is "1" on an activated device; for example onlineFlag "1" with
     * activeFlag "0" is neither online nor offline, and a moving device with flag "2" is also
     * false here.
     */
    public boolean isOnline() {
        return "1".equals(getOnlineFlag()) && "1".equals(getActiveFlag());
    }

    /**
     * Mirror of isOnline for onlineFlag "0"; both flags must match, so a device whose activeFlag
     * is not "1" is never reported offline here.
     */
    public boolean isOffline() {
        return "0".equals(getOnlineFlag()) && "1".equals(getActiveFlag());
    }

    /**
     * Depends only on shipState being "0"; a null or any other shipState gives false.
     */
    public boolean isCancel() {
        return "0".equals(getShipState());//因为运单已经取消
    }

    public String getShipName() {
        return shipName;
    }

    public void setShipName(String shipName) {
        this.shipName = shipName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getShipState() {
        return shipState;
    }

    public void setShipState(String shipState) {
        this.shipState = shipState;
    }

    /**
     * Reads movingSpeed alone, so it can disagree with isXingShi: a speed of 5 with onlineFlag "1"
     * is moving here but stationary under isJingZhi.
     */
    public boolean isMoving() {
        return movingSpeed > 0;
    }

    /**
     * Null or any value other than "1" counts as not active.
     */
    public boolean isActive() {
        return "1".equals(getActiveFlag());
    }

    /*静止判断*/
    public boolean isJingZhi() {
        // Same onlineFlag "1" test as isOnline but without the activeFlag check, so an inactive
        // device with flag "1" is stationary yet not online.
        return "1".equals(getOnlineFlag());
    }

    /*行驶判断*/
    public boolean isXingShi() {
        // A device with flag "2" falls outside both isOnline and isOffline.
        return "2".equals(getOnlineFlag());
    }

    /*注销判断*/
    public boolean isZhuXiao() {
        // Flag "3" likewise falls outside isOnline and isOffline, so list filters built on those
        // two miss it.
        return "3".equals(getOnlineFlag());
    }

    public String getDeviceState() {
        return deviceState;
    }
    public void setDeviceState(String deviceState) {
        this.deviceState = deviceState;
    }


    /**
     * The three isNeighbor* checks reuse the codes 1, 2 and 3 of the onlineFlag checks but read
     * deviceState, so the two trios can disagree for one device.
     */
    public boolean isNeighborJingZhi() {
        return "1".equals(getDeviceState());//已提货,静止
    }

    public boolean isNeighborXingShi() {
        return "2".equals(getDeviceState());//在运输,行驶
    }

    public boolean isNeighborZhuXiao() {
        return "3".equals(getDeviceState());//已收货,注销
    }

    public String getFinalUserId() {
        return finalUserId;
    }

    public void setFinalUserId(String finalUserId) {
        this.finalUserId = finalUserId;
    }
}
