/*
 * Mutable bean for one group with six private fields and a getter and setter for each, and no
 * logic, so every String and the list stay null and expand stays false until a setter writes them.
 */
package com.company.project.model;

import com.company.project.model.jimimodel.Device;
import java.util.List;

/**
 * A group (跟帮) as GetNeighbors type 2/3 returns it; groupState "1" is shown. devices is
 * filled when the group is opened; expand is kept on the phone only.
 */
public class GroupInfo {

    private String createGroupUser;
    private String groupId;
    private String groupName;
    /**
     * The state is a String, so testing for the shown state means comparing text, e.g.
     * "1".equals(getGroupState()), which also gives false rather than throwing when the state is
     * null.
     */
    private String groupState;
    /**
     * getDevices returns this same list object, so a caller that adds devices through it changes
     * the group itself; it is null until setDevices runs.
     */
    private List<Device> devices;
    private boolean expand;

    public String getCreateGroupUser() {
        return createGroupUser;
    }

    public void setCreateGroupUser(String createGroupUser) {
        this.createGroupUser = createGroupUser;
    }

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

    public String getGroupState() {
        return groupState;
    }

    public void setGroupState(String groupState) {
        this.groupState = groupState;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }
}
