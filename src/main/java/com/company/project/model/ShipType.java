/*
 * Two-String bean holding an id and a name, each with a getter and setter; both stay null until
 * set.
 */
package com.company.project.model;

/**
 * A ship type (GetShipType id and name).
 */
public class ShipType {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
