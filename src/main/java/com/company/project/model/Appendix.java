package com.company.project.model;

/**
 * An attachment of a notice; the list shows its name.
 */
public class Appendix {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
