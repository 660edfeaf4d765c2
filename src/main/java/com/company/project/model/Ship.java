/*
 * Bean for one ship: ten String fields and a map of uploaded photos, each with a getter and setter
 * and no checks, so a ship read back holds exactly what was set and null for the rest.
 */
package com.company.project.model;

import java.util.Map;

/**
 * A ship record (GetShips). appendix maps the file name of each uploaded photo, which starts
 * with IMG0_ to IMG4_, to its URL.
 */
public class Ship {

    private String shipNo;
    private String shipName;
    private String shipOwner;
    private String phoneNo;
    private String deviceId;
    private String identityCardNo;
    private String contacts;
    private String contactsPhoneNo;
    private String typeId;
    private String ownerUserId;
    /**
     * Keys are whole file names, so a given photo slot is found by scanning the keys for its
     * prefix, e.g. the key that starts with IMG2_ is the third of the five slots, because the rest
     * of each name varies.
     */
    private Map<String, String> appendix;

    public String getShipNo() {
        return shipNo;
    }

    public void setShipNo(String shipNo) {
        this.shipNo = shipNo;
    }

    public String getShipName() {
        return shipName;
    }

    public void setShipName(String shipName) {
        this.shipName = shipName;
    }

    public String getShipOwner() {
        return shipOwner;
    }

    public void setShipOwner(String shipOwner) {
        this.shipOwner = shipOwner;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getIdentityCardNo() {
        return identityCardNo;
    }

    public void setIdentityCardNo(String identityCardNo) {
        this.identityCardNo = identityCardNo;
    }

    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public String getContactsPhoneNo() {
        return contactsPhoneNo;
    }

    public void setContactsPhoneNo(String contactsPhoneNo) {
        this.contactsPhoneNo = contactsPhoneNo;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(String ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    /**
     * Returns the map itself, not a copy, so entries a caller adds or removes show up in this
     * ship; it is null until setAppendix runs.
     */
    public Map<String, String> getAppendix() {
        return appendix;
    }

    /**
     * Keeps the caller's map by reference, so later edits to that map change this ship too.
     */
    public void setAppendix(Map<String, String> appendix) {
        this.appendix = appendix;
    }
}
