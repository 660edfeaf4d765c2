/*
 * Serializable holder for five Integer values, ALARM, SOS, TZLX1, TZLX2 and TZLX3, each with a
 * plain getter and setter and no checks or defaults.
 */
package com.company.project.model.jimimodel;

import java.io.Serializable;

public class AlarmMsg implements Serializable {
    /**
     * Boxed Integer rather than int, so an unset value stays null; a caller that unboxes any of
     * these must handle null first.
     */
    private Integer ALARM;
    private Integer SOS;
    private Integer TZLX1;
    private Integer TZLX2;
    private Integer TZLX3;

    public Integer getALARM() {
        return ALARM;
    }

    public void setALARM(Integer ALARM) {
        this.ALARM = ALARM;
    }

    public Integer getSOS() {
        return SOS;
    }

    public void setSOS(Integer SOS) {
        this.SOS = SOS;
    }

    public Integer getTZLX1() {
        return TZLX1;
    }

    public void setTZLX1(Integer TZLX1) {
        this.TZLX1 = TZLX1;
    }

    public Integer getTZLX2() {
        return TZLX2;
    }

    public void setTZLX2(Integer TZLX2) {
        this.TZLX2 = TZLX2;
    }

    public Integer getTZLX3() {
        return TZLX3;
    }

    public void setTZLX3(Integer TZLX3) {
        this.TZLX3 = TZLX3;
    }
}
