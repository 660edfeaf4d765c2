/*
 * Serializable record gathering device, ship, account, contact and image data for one entry, plus
 * a time stamp in both millisecond and text form. All values are plain text except the boxed Long
 * time and the int list position, and every setter stores its argument as given, so nothing keeps
 * the millisecond and text times in step.
 */
package com.company.project.model;

import java.io.Serializable;

public class DateEntry implements Serializable {

    private String imeiId;

    /**
     * Boxed Long, so it can be null; unboxing a null from getTimeInMillis into a long throws
     * NullPointerException.
     */
    private Long timeInMillis;

    private String shipId;

    private String account;

    private String cardId;

    private String mobile;

    /**
     * contact and contactMobile form a pair separate from mobile; each has its own setter.
     */
    private String contact;

    private String contactMobile;

    private String installImg;

    private String shipownerImg;

    private String andImg;

    private String signatureImg;

    /**
     * allImg and allImgInTuKu are separate fields with no shared setter, so updating one leaves
     * the other unchanged.
     */
    private String allImg;

    private String allName;

    private String head;

    private String dateTime;

    private String allImgInTuKu;

    /**
     * typeId and shipTypeName are set independently, so nothing here guarantees the name matches
     * the id.
     */
    private String typeId;

    private String shipTypeName;

    /**
     * buildDate is kept as text, so comparing two build dates compares their characters, not
     * calendar order.
     */
    private String buildDate;

    public String getImeiId() {
        return imeiId;
    }

    public void setImeiId(String imeiId) {
        this.imeiId = imeiId;
    }

    public String getShipId() {
        return shipId;
    }

    public void setShipId(String shipId) {
        this.shipId = shipId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getContactMobile() {
        return contactMobile;
    }

    public void setContactMobile(String contactMobile) {
        this.contactMobile = contactMobile;
    }

    public String getInstallImg() {
        return installImg;
    }

    public void setInstallImg(String installImg) {
        this.installImg = installImg;
    }

    public String getShipownerImg() {
        return shipownerImg;
    }

    public void setShipownerImg(String shipownerImg) {
        this.shipownerImg = shipownerImg;
    }

    public String getAndImg() {
        return andImg;
    }

    public void setAndImg(String andImg) {
        this.andImg = andImg;
    }

    public String getSignatureImg() {
        return signatureImg;
    }

    public void setSignatureImg(String signatureImg) {
        this.signatureImg = signatureImg;
    }

    public String getAllImg() {
        return allImg;
    }

    public void setAllImg(String allImg) {
        this.allImg = allImg;
    }

    public String getAllName() {
        return allName;
    }

    public void setAllName(String allName) {
        this.allName = allName;
    }

    /**
     * Defaults to 0, which is also the first list index, so an entry whose position was never set
     * looks like the first item.
     */
    private int inListPosition;

    public int getInListPosition() {
        return inListPosition;
    }

    /**
     * Accepts any int, negatives included; nothing checks it against a real list size.
     */
    public void setInListPosition(int inListPosition) {
        this.inListPosition = inListPosition;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getAllImgInTuKu() {
        return allImgInTuKu;
    }

    public void setAllImgInTuKu(String allImgInTuKu) {
        this.allImgInTuKu = allImgInTuKu;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getShipTypeName() {
        return shipTypeName;
    }

    public void setShipTypeName(String shipTypeName) {
        this.shipTypeName = shipTypeName;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public Long getTimeInMillis() {
        return timeInMillis;
    }

    /**
     * Accepts null, which getTimeInMillis then returns as-is.
     */
    public void setTimeInMillis(Long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }
}
