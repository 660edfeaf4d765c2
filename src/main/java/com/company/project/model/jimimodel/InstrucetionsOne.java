/*
 * Two-String bean pairing a code with its description; both stay null until set, and nothing here
 * checks that codes are unique.
 */
package com.company.project.model.jimimodel;

/**
 * A topic of the usage instructions (GetItems).
 */
public class InstrucetionsOne implements Pojo {

    private String itemCode;
    private String itemDesc;

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }
}
