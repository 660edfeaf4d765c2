/*
 * Bean for the user that Sugar ORM can save: twelve String fields with a getter and setter each
 * and no logic. Because it extends SugarRecord, each field is stored as a column of its table, so
 * renaming or retyping a field changes the stored schema. It also implements Pojo, like the other
 * server models.
 */
package com.company.project.model.jimimodel;

import com.orm.SugarRecord;

/**
 * The signed-in user: read from Login/GetUser and kept on the phone through Sugar ORM (the first
 * stored row is the session). userType "1" is an organisation, "2" an end user; lawExecutor
 * "1" marks a law-enforcement organisation; registerFlag is sent back as logUserReg.
 */
public class JiMiUser extends SugarRecord implements Pojo {

    /**
     * userId is the account id as text, which is a separate value from the Long row id that
     * SugarRecord keeps and returns from getId().
     */
    private String userId;
    private String userName;
    private String password;
    private String phoneNo;
    /**
     * userType and lawExecutor are compared as text, e.g. "1".equals(getUserType()), which also
     * gives false instead of throwing when the value is null.
     */
    private String userType;
    private String registerFlag;
    private String parentId;
    private String clientFlag;
    private String lawExecutor;
    private String contacts;
    private String contactsPhoneNo;
    private String identityCardNo;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getRegisterFlag() {
        return registerFlag;
    }

    public void setRegisterFlag(String registerFlag) {
        this.registerFlag = registerFlag;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getClientFlag() {
        return clientFlag;
    }

    public void setClientFlag(String clientFlag) {
        this.clientFlag = clientFlag;
    }

    public String getLawExecutor() {
        return lawExecutor;
    }

    public void setLawExecutor(String lawExecutor) {
        this.lawExecutor = lawExecutor;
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

    public String getIdentityCardNo() {
        return identityCardNo;
    }

    public void setIdentityCardNo(String identityCardNo) {
        this.identityCardNo = identityCardNo;
    }
}
