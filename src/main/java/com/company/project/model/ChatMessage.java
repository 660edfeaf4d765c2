/*
 * Mutable bean for one chat line, with a getter and setter for each field and no defaults beyond
 * Java's own (null and false).
 */
package com.company.project.model;

import java.util.Date;

/**
 * A chat line with sender, receiver and time; me marks a line this phone sent.
 */
public class ChatMessage {

    private String content;
    private String sendPersonName;
    private String receivePersonName;
    /**
     * The setter stores the Date reference it is given, so changing that Date later also changes
     * this message's time.
     */
    private Date datetime;
    /**
     * Defaults to false, so a line counts as received unless setMe(true) is called.
     */
    private boolean me;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSendPersonName() {
        return sendPersonName;
    }

    public void setSendPersonName(String sendPersonName) {
        this.sendPersonName = sendPersonName;
    }

    public String getReceivePersonName() {
        return receivePersonName;
    }

    public void setReceivePersonName(String receivePersonName) {
        this.receivePersonName = receivePersonName;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public boolean isMe() {
        return me;
    }

    public void setMe(boolean me) {
        this.me = me;
    }
}
