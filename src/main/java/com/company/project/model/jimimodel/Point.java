/*
 * Stores one position as separate longitude and latitude pairs for Baidu, Google, Gaode and GPS
 * coordinates, plus an altitude, each a double with its own getter and setter. No conversion
 * happens here: each pair is set independently, so the pairs agree only if whoever fills them
 * keeps them consistent.
 */
package com.company.project.model.jimimodel;

public class Point implements Pojo {
    /**
     * Primitive doubles, so any pair that was never set reads as 0.0, which looks the same as a
     * real zero coordinate.
     */
    private double lngBaidu;

    private double latBaidu;

    private double lngGoogle;

    private double latGoogle;

    private double lngGaode;

    private double latGaode;

    private double lngGps;

    private double latGps;

    private double altitude;

    public double getLngBaidu() {
        return lngBaidu;
    }

    public void setLngBaidu(double lngBaidu) {
        this.lngBaidu = lngBaidu;
    }

    public double getLatBaidu() {
        return latBaidu;
    }

    public void setLatBaidu(double latBaidu) {
        this.latBaidu = latBaidu;
    }

    public double getLngGoogle() {
        return lngGoogle;
    }

    public void setLngGoogle(double lngGoogle) {
        this.lngGoogle = lngGoogle;
    }

    public double getLatGoogle() {
        return latGoogle;
    }

    public void setLatGoogle(double latGoogle) {
        this.latGoogle = latGoogle;
    }

    public double getLngGaode() {
        return lngGaode;
    }

    public void setLngGaode(double lngGaode) {
        this.lngGaode = lngGaode;
    }

    public double getLatGaode() {
        return latGaode;
    }

    public void setLatGaode(double latGaode) {
        this.latGaode = latGaode;
    }

    public double getLngGps() {
        return lngGps;
    }

    public void setLngGps(double lngGps) {
        this.lngGps = lngGps;
    }

    public double getLatGps() {
        return latGps;
    }

    public void setLatGps(double latGps) {
        this.latGps = latGps;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }
}
