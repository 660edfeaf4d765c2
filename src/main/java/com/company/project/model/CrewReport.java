/*
 * Serializable record of one crew member, holding identity, contact and photo-link text plus two
 * flags, so it can travel in a Bundle or Intent extra.
 */
package com.company.project.model;

import java.io.Serializable;

public class CrewReport implements Serializable {
    private String crewId;
    private String certNo;
    private String crewName;
    private String phoneNo;
    private String imgUrl;
    /**
     * Starts false, so a new report is not marked as added until setAdd(true) is called.
     */
    private boolean add = false;
    /**
     * Starts false; like add, it changes only through its setter, and nothing here links the two
     * flags.
     */
    private boolean match = false;

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public String getCrewId() {
        return crewId;
    }

    public void setCrewId(String crewId) {
        this.crewId = crewId;
    }

    public String getCertNo() {
        return certNo;
    }

    public void setCertNo(String certNo) {
        this.certNo = certNo;
    }

    public String getCrewName() {
        return crewName;
    }

    public void setCrewName(String crewName) {
        this.crewName = crewName;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public boolean isMatch() {
        return match;
    }

    public void setMatch(boolean match) {
        this.match = match;
    }
}
