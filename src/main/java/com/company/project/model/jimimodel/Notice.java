package com.company.project.model.jimimodel;

/**
 * A notice, policy or instrument item: sendDate is "yyyy-MM-dd HH:mm:ss", times how often it
 * was read, readFlag "1" once this user read it.
 */
public class Notice implements Pojo {

    private String title;
    private String sendDate;
    private String times;
    private String readFlag;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    public String getReadFlag() {
        return readFlag;
    }

    public void setReadFlag(String readFlag) {
        this.readFlag = readFlag;
    }
}
