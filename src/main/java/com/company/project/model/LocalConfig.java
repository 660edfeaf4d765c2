package com.company.project.model;

import com.orm.SugarRecord;

/**
 * A name/value setting kept on the phone through Sugar ORM (table LOCAL_CONFIG, columns NAME and
 * VALUE); callers update it with SQL on those names, so renaming a field changes the schema.
 */
public class LocalConfig extends SugarRecord {

    /**
     * Column NAME. Nothing makes it unique, so saving a second object with the same name adds a
     * second row.
     */
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
