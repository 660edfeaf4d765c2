/*
 * Bean of six String fields with a getter and setter each and no parsing, so a row whose count was
 * never set keeps null and its getter returns null to whatever displays it.
 */
package com.company.project.model;

/**
 * Port statistics row (CountPorts). The counts are strings: they go straight into TextViews.
 */
public class InOutPortSearch {

    private String portName;
    private String shipTypeName;
    private String shipName;
    /**
     * inNum, outNum and alarmNum are not numbers here, so totalling several rows means parsing
     * each one; a null or non-numeric value would make Integer.parseInt throw.
     */
    private String inNum;
    private String outNum;
    private String alarmNum;

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public String getShipTypeName() {
        return shipTypeName;
    }

    public void setShipTypeName(String shipTypeName) {
        this.shipTypeName = shipTypeName;
    }

    public String getShipName() {
        return shipName;
    }

    public void setShipName(String shipName) {
        this.shipName = shipName;
    }

    public String getInNum() {
        return inNum;
    }

    public void setInNum(String inNum) {
        this.inNum = inNum;
    }

    public String getOutNum() {
        return outNum;
    }

    public void setOutNum(String outNum) {
        this.outNum = outNum;
    }

    public String getAlarmNum() {
        return alarmNum;
    }

    public void setAlarmNum(String alarmNum) {
        this.alarmNum = alarmNum;
    }
}
