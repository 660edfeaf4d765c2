package com.company.project.model;

import com.orm.SugarRecord;

/**
 * One neighbour (友邻) the terminal reports, saved through Sugar ORM. jindu and weidu are the
 * degree-minute texts shown; latitude and longitude the decimal degrees drawn on the map.
 */
public class YouLinData extends SugarRecord {

    private String cardNum;
    private String content;
    private String jindu;
    private String weidu;
    /**
     * Defaults to 0.0, so a neighbour whose text was never converted draws at latitude 0,
     * longitude 0.
     */
    private double latitude;
    private double longitude;

    public String getCardNum() {
        return cardNum;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getJindu() {
        return jindu;
    }

    public void setJindu(String jindu) {
        this.jindu = jindu;
    }

    public String getWeidu() {
        return weidu;
    }

    public void setWeidu(String weidu) {
        this.weidu = weidu;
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
}
