/*
 * Lists candidate ships for a group invitation with ship number, device number, a membership label
 * or invite button chosen from the group member state, and an icon chosen from the device state.
 * Invite taps reach the host as child clicks on btn_invitation.
 */
package com.company.project.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.ShipItem;

/*
* 邀请成员页面，适配器
* */
public class InviteMembersAdapter extends BaseQuickAdapter<ShipItem, BaseViewHolder> {

    public InviteMembersAdapter() {
        super(R.layout.item_invite_members);
    }

    @Override
    protected void convert(BaseViewHolder helper, ShipItem item) {
        try {
            helper.setText(R.id.text_name, "船名号：" + item.getShipNo());
            helper.setText(R.id.text_device_number, "设备号：" + item.getDeviceId());
            // State "1" shows the joined label and "0" the invited label, and both hide the invite
            // button; any other value, null included, hides the label and shows the button.
            if (TextUtils.equals("1", item.getGroupMemberState())) {
                helper.setGone(R.id.btn_invitation, false);
                helper.setGone(R.id.tv_member_state, true);
                helper.setText(R.id.tv_member_state, "已加入");
            } else if (TextUtils.equals("0", item.getGroupMemberState())) {
                helper.setGone(R.id.tv_member_state, true);
                helper.setGone(R.id.btn_invitation, false);
                helper.setText(R.id.tv_member_state, "已邀请");
            } else {
                helper.setGone(R.id.tv_member_state, false);
                helper.setGone(R.id.btn_invitation, true);
            }

            helper.addOnClickListener(R.id.btn_invitation);
            // Device state "0" gets icon_ship; any other value, null included, gets the hongchuan
            // icon.
            if ("0".equals(item.getDeviceState())) {
                helper.setImageResource(R.id.img_type, R.mipmap.icon_ship);
            } else {
                helper.setImageResource(R.id.img_type, R.mipmap.hongchuan);
            }
        } catch (Exception e) {

        }
    }

}
