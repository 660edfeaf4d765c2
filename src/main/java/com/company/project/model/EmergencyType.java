package com.company.project.model;

/**
 * An SOS emergency type: the code sent to the terminal and the name shown.
 */
public class EmergencyType {

    /**
     * Sent to the terminal as this class holds it; name is only for display.
     */
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
