/*
 * Binds each GroupInfo to a group card with its name, an expandable nested list of member devices
 * and owner-only actions. On every bind convert builds a fresh DeviceAdapter for the nested
 * RecyclerView and hands it the OnDeviceClickListener held at that moment, so the listener must be
 * set before rows are bound. Ownership is decided by comparing the group's creator id with the
 * current user id from JiMiUserManager.
 */
package com.company.project.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.global.JiMiUserManager;
import com.company.project.model.GroupInfo;
import com.company.project.model.jimimodel.Device;

import java.util.List;

/*
* 群组
* */
public class GroupAdapter extends BaseQuickAdapter<GroupInfo, BaseViewHolder> {


    public GroupAdapter() {
        super(R.layout.item_group);
    }

    @Override
    protected void convert(final BaseViewHolder helper, final GroupInfo item) {
        try {
            String creatorUserId = item.getCreateGroupUser();
            String currentUserId = JiMiUserManager.getInstance().getCurrentUseUserId();
            helper.setText(R.id.text_group_name, item.getGroupName());

            RecyclerView recyclerView = helper.getView(R.id.rv_list);
            // A new layout manager and adapter are made on every bind, so nested state such as
            // scroll position is not kept across rebinds.
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

            List<Device> devices = item.getDevices();

            DeviceAdapter deviceAdapter = new DeviceAdapter(onDeviceClickListener);
            recyclerView.setAdapter(deviceAdapter);

            deviceAdapter.setNewData(devices);
            // setGone(id, true) makes a view visible and false makes it gone, so ll_expand shows
            // only while the group is marked expanded.
            helper.setGone(R.id.ll_expand, item.isExpand());
            helper.setImageResource(R.id.img_expland, item.isExpand() ? R.mipmap.icon_onthepull : R.mipmap.icon_dropdown);

            // 仅群主可见邀请和更多操作
            if (TextUtils.equals(currentUserId, creatorUserId)) {
                // The more button's click is registered only for the owner, while the invite click
                // below is registered for everyone even though non-owners cannot see that button.
                helper.addOnClickListener(R.id.rl_more);
                helper.setGone(R.id.btn_invite_users, true);
                helper.setGone(R.id.rl_more, true);
            } else {
                helper.setGone(R.id.btn_invite_users, false);
                helper.setGone(R.id.rl_more, false);
            }
            helper.addOnClickListener(R.id.btn_invite_users);
            helper.addOnClickListener(R.id.ll_group_info);


        } catch (Exception e) {

        }
    }

    /**
     * Returns true when the list holds a device with the same user id and ship number as
     * deviceInfo and member state "2"; a null or empty list returns false.
     */
    private boolean checkRefuse(List<Device> selectedMember, Device deviceInfo) {
        if (selectedMember != null && selectedMember.size() > 0) {
            for (Device device : selectedMember) {
                if (TextUtils.equals(deviceInfo.getUserId(), device.getUserId()) && TextUtils.equals(deviceInfo.getShipNo(), device.getShipNo())
                        && TextUtils.equals("2", device.getGroupMemberState())) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Same match as checkRefuse, but it looks for member state "1".
     */
    private boolean checkAgree(List<Device> selectedMember, Device deviceInfo) {
        if (selectedMember != null && selectedMember.size() > 0) {
            for (Device device : selectedMember) {
                if (TextUtils.equals(deviceInfo.getUserId(), device.getUserId()) && TextUtils.equals(deviceInfo.getShipNo(), device.getShipNo())
                        && TextUtils.equals("1", device.getGroupMemberState())) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Null until setOnDeviceClickListener is called; whatever value it holds is what each newly
     * bound nested adapter receives.
     */
    private OnDeviceClickListener onDeviceClickListener;

    public OnDeviceClickListener getOnDeviceClickListener() {
        return onDeviceClickListener;
    }

    public void setOnDeviceClickListener(OnDeviceClickListener onDeviceClickListener) {
        this.onDeviceClickListener = onDeviceClickListener;
    }

    /**
     * Receives the nested device adapter, the tapped child view and the device in that row.
     */
    public interface OnDeviceClickListener {
        void onDeviceClick(BaseQuickAdapter adapter, View childView, Device item);
    }
}
