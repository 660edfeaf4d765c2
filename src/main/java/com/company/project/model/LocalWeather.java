/*
 * Weather record stored through Sugar ORM: extending SugarRecord gives it save, find and delete
 * support, with each private field mapped to a table column. All nine values, temperatures and
 * send date included, are strings, so no units or number formats are checked here.
 */
package com.company.project.model;

import com.orm.SugarRecord;

public class LocalWeather extends SugarRecord {

    private String zuidiwendu;
    private String zuigaowendu;
    private String tianQiXiaXiang;
    private String fengxiang;
    private String fengli;
    /**
     * sendDate is text, so ordering or filtering records by it compares characters, which matches
     * date order only if every date uses one fixed-width format.
     */
    private String sendDate;


    /**
     * These three fields are persisted as columns too; renaming a field changes its column, so
     * rows already stored may no longer load it.
     */
    private String langgao;
    private String zhenfeng;
    private String nengjiandu;

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    public String getTianQiXiaXiang() {
        return tianQiXiaXiang;
    }

    public void setTianQiXiaXiang(String tianQiXiaXiang) {
        this.tianQiXiaXiang = tianQiXiaXiang;
    }

    public String getZuidiwendu() {
        return zuidiwendu;
    }

    public void setZuidiwendu(String zuidiwendu) {
        this.zuidiwendu = zuidiwendu;
    }

    public String getZuigaowendu() {
        return zuigaowendu;
    }

    public void setZuigaowendu(String zuigaowendu) {
        this.zuigaowendu = zuigaowendu;
    }

    public String getFengxiang() {
        return fengxiang;
    }

    public void setFengxiang(String fengxiang) {
        this.fengxiang = fengxiang;
    }

    public String getFengli() {
        return fengli;
    }

    public void setFengli(String fengli) {
        this.fengli = fengli;
    }

    public String getZhenfeng() {
        return zhenfeng;
    }

    public void setZhenfeng(String zhenfeng) {
        this.zhenfeng = zhenfeng;
    }

    public String getLanggao() {
        return langgao;
    }

    public void setLanggao(String langgao) {
        this.langgao = langgao;
    }

    public String getNengjiandu() {
        return nengjiandu;
    }

    public void setNengjiandu(String nengjiandu) {
        this.nengjiandu = nengjiandu;
    }
}
