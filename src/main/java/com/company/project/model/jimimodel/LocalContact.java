package com.company.project.model.jimimodel;

import com.orm.SugarRecord;

/**
 * A contact kept on the phone through Sugar ORM (table LOCAL_CONTACT); callers look it up by the
 * columns MOBILE and BEI_DOU_HAO. letter is the first pinyin letter the list sorts by.
 */
public class LocalContact extends SugarRecord {

    private String name;
    /**
     * Lookups on MOBILE compare exact text, so a number stored with spaces will not match the same
     * digits without them.
     */
    private String mobile;
    private String beiDouHao;
    /**
     * Sorting by letter alone leaves the order of contacts sharing a letter undefined.
     */
    private String letter;
    /** Id of the phone-book contact it was read from. */
    private String contactId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getBeiDouHao() {
        return beiDouHao;
    }

    public void setBeiDouHao(String beiDouHao) {
        this.beiDouHao = beiDouHao;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }
}
