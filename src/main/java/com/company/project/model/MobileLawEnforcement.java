/*
 * Serializable record of one enforcement case against a ship: when and where it happened, its
 * description, who handled it, when, and with what certificate details. Every field is a string
 * set and read unchanged, so dates, positions and ids carry whatever format the caller supplies.
 */
package com.company.project.model;

import java.io.Serializable;

public class MobileLawEnforcement implements Serializable {
    private String shipNo;
    /**
     * illegallyDate and processingTime are separate strings; nothing here checks that processing
     * comes after the incident.
     */
    private String illegallyDate;
    private String processingTime;
    /**
     * The position is one string rather than numeric coordinates.
     */
    private String illegallyPosition;
    private String illegalDesc;
    /**
     * punishUserId is an id string only; no user object is loaded or checked here.
     */
    private String punishUserId;
    /**
     * Flag kept as a string, so callers must compare text, not booleans or numbers.
     */
    private String processingFlag;
    private String certificateInfo;

    public String getShipNo() {
        return shipNo;
    }

    public void setShipNo(String shipNo) {
        this.shipNo = shipNo;
    }

    public String getIllegallyDate() {
        return illegallyDate;
    }

    public void setIllegallyDate(String illegallyDate) {
        this.illegallyDate = illegallyDate;
    }

    public String getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(String processingTime) {
        this.processingTime = processingTime;
    }

    public String getIllegallyPosition() {
        return illegallyPosition;
    }

    public void setIllegallyPosition(String illegallyPosition) {
        this.illegallyPosition = illegallyPosition;
    }

    public String getIllegalDesc() {
        return illegalDesc;
    }

    public void setIllegalDesc(String illegalDesc) {
        this.illegalDesc = illegalDesc;
    }

    public String getPunishUserId() {
        return punishUserId;
    }

    public void setPunishUserId(String punishUserId) {
        this.punishUserId = punishUserId;
    }

    public String getProcessingFlag() {
        return processingFlag;
    }

    public void setProcessingFlag(String processingFlag) {
        this.processingFlag = processingFlag;
    }

    public String getCertificateInfo() {
        return certificateInfo;
    }

    public void setCertificateInfo(String certificateInfo) {
        this.certificateInfo = certificateInfo;
    }
}
