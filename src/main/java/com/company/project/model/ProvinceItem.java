package com.company.project.model;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * Province row of the offline-map city list; its cities are the rows shown under it when
 * expanded.
 */
public class ProvinceItem extends AbstractExpandableItem<CityItem> implements MultiItemEntity {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getLevel() {
        // Level 0: province rows are the outermost rows of the expandable list, above their
        // cities.
        return 0;
    }

    /**
     * Province rows are type 0; the cities under them are type 1.
     */
    @Override
    public int getItemType() {
        return 0;
    }
}
