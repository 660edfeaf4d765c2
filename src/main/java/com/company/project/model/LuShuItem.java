package com.company.project.model;

import com.orm.SugarRecord;

/**
 * One point of the route book the terminal sends, saved through Sugar ORM. jingDu and weiDu are
 * the degree-minute texts shown; latitude and longitude the decimal degrees drawn on the map.
 */
public class LuShuItem extends SugarRecord {

    private String jingDu;
    private String weiDu;
    /**
     * Defaults to 0.0, so a point whose text was never converted draws at latitude 0, longitude 0.
     */
    private double latitude;
    private double longitude;
    /** Index of the point in the route, as the terminal numbers it. */
    private int sort;

    public String getJingDu() {
        return jingDu;
    }

    public void setJingDu(String jingDu) {
        this.jingDu = jingDu;
    }

    public String getWeiDu() {
        return weiDu;
    }

    public void setWeiDu(String weiDu) {
        this.weiDu = weiDu;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Rows come back from SQLite in no set order, so read the route sorted by this value to draw
     * it in the terminal's order.
     */
    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
