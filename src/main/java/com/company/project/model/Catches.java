package com.company.project.model;

/**
 * One row of a catch report: the catch type picked from the base data and its weight as typed.
 */
public class Catches {

    private String typeCode;
    private String typeName;
    /**
     * Stored as typed, not parsed, so it can be empty or non-numeric; convert and check it before
     * adding up or sending.
     */
    private String weight;
    private boolean check;

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
