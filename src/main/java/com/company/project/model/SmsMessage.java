package com.company.project.model;

import com.orm.SugarRecord;

/**
 * A BeiDou short message sent or received, saved through Sugar ORM (table SMS_MESSAGE).
 * messageType 1 is sent, 0 received; state "1" marks a sent message the terminal confirmed.
 * datetime is the "yyyy-MM-dd HH:mm:ss" text the terminal's reply is matched against.
 */
public class SmsMessage extends SugarRecord {

    private String content;
    private String phoneNum;
    /**
     * An int, so a message whose type was never set reads as 0, that is, as received.
     */
    private int messageType;
    /** Message number sent in the frame's id byte (1 to 255). */
    private int smsMessageId;
    /**
     * The reply is matched on the exact text, so another format, or the same time without seconds,
     * will not match.
     */
    private String datetime;
    /**
     * Null, or anything other than "1", means the terminal has not confirmed the message.
     */
    private String state;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getSmsMessageId() {
        return smsMessageId;
    }

    public void setSmsMessageId(int smsMessageId) {
        this.smsMessageId = smsMessageId;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
