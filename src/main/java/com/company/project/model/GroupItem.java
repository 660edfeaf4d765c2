package com.company.project.model;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.company.project.model.jimimodel.Device;

/**
 * Group header row of the device list; its devices are the rows shown under it when expanded.
 */
public class GroupItem extends AbstractExpandableItem<Device> implements MultiItemEntity {

    private String groupId;
    private String groupName;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public int getLevel() {
        // Level 0: group rows are the outermost rows of the expandable list, above their devices.
        return 0;
    }

    /**
     * Group rows are type 0; the devices under them are type 1.
     */
    @Override
    public int getItemType() {
        // The adapter picks the group layout by this value, so it must match the type that layout
        // is registered under.
        return 0;
    }
}
