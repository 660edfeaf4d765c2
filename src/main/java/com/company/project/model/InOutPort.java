/*
 * Plain data holder for a single port record: thirteen String fields with getters and setters and
 * nothing parsed or checked, so times, counts and flags all stay exactly the text that was set.
 */
package com.company.project.model;

/**
 * A port entry or exit record (GetInOutPort); inOut is "IN" or "OUT". Multi-select values are
 * comma-separated base-data ids.
 */
public class InOutPort {

    private String id;
    private String shipNo;
    /**
     * Stored as given, with no check for "IN" or "OUT"; any other text or null passes through
     * unchanged, so callers comparing it should use "IN".equals(getInOut()) to stay safe on null.
     */
    private String inOut;
    /**
     * The time is text, so sorting records by it is a string comparison unless a caller parses it
     * first.
     */
    private String time;
    private String portName;
    private String crewsFlag;
    private String certValid;
    private String fishCatchs;
    /**
     * The count is a String, so any arithmetic needs Integer.parseInt, which throws on null or on
     * non-numeric text.
     */
    private String fishCatchsCnt;
    private String outCrews;
    private String guidingDevice;
    private String lifeSavingDev;
    private String fishingGear;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCertValid() {
        return certValid;
    }

    public String getShipNo() {
        return shipNo;
    }

    public void setShipNo(String shipNo) {
        this.shipNo = shipNo;
    }

    public String getInOut() {
        return inOut;
    }

    public void setInOut(String inOut) {
        this.inOut = inOut;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public String getCrewsFlag() {
        return crewsFlag;
    }

    public void setCrewsFlag(String crewsFlag) {
        this.crewsFlag = crewsFlag;
    }

    public String getFishCatchs() {
        return fishCatchs;
    }

    public void setFishCatchs(String fishCatchs) {
        this.fishCatchs = fishCatchs;
    }

    public String getFishCatchsCnt() {
        return fishCatchsCnt;
    }

    public void setFishCatchsCnt(String fishCatchsCnt) {
        this.fishCatchsCnt = fishCatchsCnt;
    }

    public String getOutCrews() {
        return outCrews;
    }

    public void setOutCrews(String outCrews) {
        this.outCrews = outCrews;
    }

    public String getGuidingDevice() {
        return guidingDevice;
    }

    public void setGuidingDevice(String guidingDevice) {
        this.guidingDevice = guidingDevice;
    }

    public String getLifeSavingDev() {
        return lifeSavingDev;
    }

    public void setLifeSavingDev(String lifeSavingDev) {
        this.lifeSavingDev = lifeSavingDev;
    }

    public String getFishingGear() {
        return fishingGear;
    }

    public void setFishingGear(String fishingGear) {
        this.fishingGear = fishingGear;
    }
}
