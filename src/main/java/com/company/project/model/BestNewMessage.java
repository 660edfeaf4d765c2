package com.company.project.model;

import com.orm.SugarRecord;
import java.util.Date;

/**
 * Latest message of one conversation, shown in the message list. Saved through Sugar ORM
 * (table BEST_NEW_MESSAGE); callers look it up by PHONE_NUM, so renaming a field changes the schema.
 */
public class BestNewMessage extends SugarRecord {

    private String content;
    private Date datetime;
    /** Unread messages of this conversation. */
    private int noReadCount;
    /**
     * Column PHONE_NUM, which callers query by; nothing here makes it unique, so duplicate saves
     * give duplicate rows.
     */
    private String phoneNum;
    /** First character of the contact's name, shown as the avatar. */
    private String surname;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public int getNoReadCount() {
        return noReadCount;
    }

    /**
     * Reaches the table only after save(); nothing here keeps it non-negative.
     */
    public void setNoReadCount(int noReadCount) {
        this.noReadCount = noReadCount;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }
}
