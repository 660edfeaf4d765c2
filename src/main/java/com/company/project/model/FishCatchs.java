/*
 * Plain holder for one ship's catch report, with every value, counts and date included, kept as a
 * string.
 */
package com.company.project.model;

public class FishCatchs {
    private String shipNo;
    private String reportDate;
    /**
     * cnt, times and typeSum are strings, so they have to be parsed before any arithmetic, and
     * null or non-numeric text would fail there.
     */
    private String cnt;
    private String times;
    private String typeSum;

    public String getShipNo() {
        return shipNo;
    }

    public void setShipNo(String shipNo) {
        this.shipNo = shipNo;
    }

    public String getCnt() {
        return cnt;
    }

    public void setCnt(String cnt) {
        this.cnt = cnt;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    public String getTypeSum() {
        return typeSum;
    }

    public void setTypeSum(String typeSum) {
        this.typeSum = typeSum;
    }

    public String getReportDate() {
        return reportDate;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }
}
