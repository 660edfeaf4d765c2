/*
 * Serializable tally of devices by state, with two totals recomputed from the five counters on
 * each call.
 */
package com.company.project.model;

import java.io.Serializable;

public class DeviceStatus implements Serializable {
    private int unActived;
    private int offlineNum;
    private int unmovingNum;
    private int unRegister;
    private int movingNum;

    public int getUnActived() {
        return unActived;
    }

    public void setUnActived(int unActived) {
        this.unActived = unActived;
    }

    public int getUnmovingNum() {
        return unmovingNum;
    }

    public void setUnmovingNum(int unmovingNum) {
        this.unmovingNum = unmovingNum;
    }

    public int getUnRegister() {
        return unRegister;
    }

    public void setUnRegister(int unRegister) {
        this.unRegister = unRegister;
    }

    public int getOfflineNum() {
        return offlineNum;
    }

    public void setOfflineNum(int offlineNum) {
        this.offlineNum = offlineNum;
    }

    public int getMovingNum() {
        return movingNum;
    }

    public void setMovingNum(int movingNum) {
        this.movingNum = movingNum;
    }

    /**
     * Sums all five counters; with 3 moving, 4 unmoving, 2 offline, 1 unactivated and 0
     * unregistered it returns 10.
     */
    public int getAll() {
        return getMovingNum() + getOfflineNum() + getUnActived() + getUnmovingNum() + getUnRegister();
    }

    /**
     * Counts only moving and unmoving devices as online; with the same counts it returns 3 + 4 =
     * 7, leaving out offline, unactivated and unregistered.
     */
    public int getOnLine() {
        return getMovingNum() + getUnmovingNum();
    }
}
