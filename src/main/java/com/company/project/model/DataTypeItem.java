package com.company.project.model;

/**
 * A base-data entry (GetBasedatas id and name) offered in a pick list; selected marks it picked.
 */
public class DataTypeItem {

    private String id;
    private String name;
    /**
     * Defaults to false and is not part of the base data; it lives only in this object.
     */
    private boolean selected;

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

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
