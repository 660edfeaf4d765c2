/*
 * Six string settings persisted through Sugar ORM, one table row per saved instance. The fields
 * form two groups of three, prefixed beiDou and gongWang, each with DingWei, ZuJi and JinJi
 * members, and every setter stores its text unchecked.
 */
package com.company.project.model;

import com.orm.SugarRecord;

public class PinLvParam extends SugarRecord {
    /**
     * Values are strings, so a numeric setting has to be parsed by the reader, and a field left
     * unset stays null.
     */
    private String beiDouDingWei;
    private String beiDouZuJi;
    private String beiDouJinJi;
    /**
     * The gongWang group mirrors the beiDou group member for member, but nothing keeps the two in
     * step.
     */
    private String gongWangDingWei;
    private String gongWangZuJi;
    private String gongWangJinJi;

    public String getBeiDouDingWei() {
        return beiDouDingWei;
    }

    public void setBeiDouDingWei(String beiDouDingWei) {
        this.beiDouDingWei = beiDouDingWei;
    }

    public String getBeiDouZuJi() {
        return beiDouZuJi;
    }

    public void setBeiDouZuJi(String beiDouZuJi) {
        this.beiDouZuJi = beiDouZuJi;
    }

    public String getBeiDouJinJi() {
        return beiDouJinJi;
    }

    public void setBeiDouJinJi(String beiDouJinJi) {
        this.beiDouJinJi = beiDouJinJi;
    }

    public String getGongWangDingWei() {
        return gongWangDingWei;
    }

    public void setGongWangDingWei(String gongWangDingWei) {
        this.gongWangDingWei = gongWangDingWei;
    }

    public String getGongWangZuJi() {
        return gongWangZuJi;
    }

    public void setGongWangZuJi(String gongWangZuJi) {
        this.gongWangZuJi = gongWangZuJi;
    }

    public String getGongWangJinJi() {
        return gongWangJinJi;
    }

    public void setGongWangJinJi(String gongWangJinJi) {
        this.gongWangJinJi = gongWangJinJi;
    }
}
