/*
 * Wraps a single page's list of records; getRecords returns that list itself, or null if none was
 * set, so check it before looping.
 */
package com.company.project.model.jimimodel;

import com.company.project.model.MobileLawEnforcement;
import java.util.List;

/**
 * One page of law-enforcement records (GetShipIllegal).
 */
public class PageLaw implements Pojo {

    private List<MobileLawEnforcement> records;

    public List<MobileLawEnforcement> getRecords() {
        return records;
    }

    public void setRecords(List<MobileLawEnforcement> records) {
        this.records = records;
    }
}
