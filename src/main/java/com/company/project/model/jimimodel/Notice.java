/*
 * Bean for one notice item: seven String fields and a list of Appendix attachments, with getters
 * and setters only, so no date, count or flag is parsed here.
 */
package com.company.project.model.jimimodel;

import com.company.project.model.Appendix;

import java.util.List;

/**
 * A notice, policy or instrument item (type "1", "2", "3"): sendDate is "yyyy-MM-dd HH:mm:ss",
 * times how often it was read, readFlag "1" once this user read it, appendix its attachments.
 */
public class Notice implements Pojo {

    private String noticeId;
    private String type;
    private String title;
    private String content;
    /**
     * The format is fixed-width with the largest unit first, so comparing two sendDate strings
     * with compareTo gives the same order as their times.
     */
    private String sendDate;
    /**
     * A count kept as text, so adding one after a read means parsing it, and Integer.parseInt
     * throws on null or non-numeric text.
     */
    private String times;
    private String readFlag;
    /**
     * getAppendix returns this list itself and is null until set, so check for null before
     * iterating over the attachments.
     */
    private List<Appendix> appendix;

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

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Appendix> getAppendix() {
        return appendix;
    }

    public void setAppendix(List<Appendix> appendix) {
        this.appendix = appendix;
    }
}
