/*
 * Plain holder pairing a functionDesc string with a functionNo string; neither is validated or
 * defaulted, so both stay null until set.
 */
package com.company.project.model.jimimodel;

public class InstrucetionsTwo {
    private String functionDesc;
    private String functionNo;

    public String getFunctionDesc() {
        return functionDesc;
    }

    public void setFunctionDesc(String functionDesc) {
        this.functionDesc = functionDesc;
    }

    public String getFunctionNo() {
        return functionNo;
    }

    public void setFunctionNo(String functionNo) {
        this.functionNo = functionNo;
    }
}
