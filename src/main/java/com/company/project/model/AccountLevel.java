package com.company.project.model;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * One account in the sub-account tree (GetChildren rows, keys userId/userName/parentId).
 * itemLevel is the depth the screen gives it while building the tree; every depth uses the same
 * row type, the screen puts the indent into the name.
 */
public class AccountLevel extends AbstractExpandableItem<AccountLevel> implements MultiItemEntity {

    private String userId;
    private String userName;
    private String parentId;
    private int itemLevel;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getItemLevel() {
        return itemLevel;
    }

    public void setItemLevel(int itemLevel) {
        this.itemLevel = itemLevel;
    }

    /**
     * The adapter reads this as the expand depth, so set itemLevel before the item goes into the
     * tree.
     */
    @Override
    public int getLevel() {
        return itemLevel;
    }

    /**
     * Always 0, so every depth uses the one row type; the indent comes from the name, not a
     * separate layout.
     */
    @Override
    public int getItemType() {
        return 0;
    }
}
