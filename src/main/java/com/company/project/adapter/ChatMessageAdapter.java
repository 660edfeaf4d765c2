/*
 * Renders each SmsMessage as a chat bubble: message type 1 goes in the right container with a
 * status icon, and any other type goes in the left container without one. On both sides, a phone
 * icon marks a number of exactly 11 characters after trimming, and a satellite icon marks any
 * other number, including none.
 */
package com.company.project.adapter;

import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.SmsMessage;

import java.util.List;

public class ChatMessageAdapter extends BaseQuickAdapter<SmsMessage, BaseViewHolder> {

    public ChatMessageAdapter(int layoutResId, List<SmsMessage> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, SmsMessage item) {



        String status = item.getState();

        // State "2" shows the success icon, any other non-empty state shows the waiting icon, and
        // an empty or null state hides the icon.
        if (1 == item.getMessageType()) {
            if (!TextUtils.isEmpty(status)){
                helper.setImageResource(R.id.message_status,"2".equals(status) ?R.mipmap.ic_success:R.mipmap.ic_wait);
                helper.setVisible(R.id.message_status,true);
            }else{
                helper.setVisible(R.id.message_status,false);
            }
            helper.setText(R.id.text_right_message, item.getContent());
            helper.getView(R.id.left_container).setVisibility(View.GONE);
            helper.getView(R.id.right_container).setVisibility(View.VISIBLE);

            helper.setText(R.id.text_right_time, item.getDatetime());

            // Trimming runs first, so an 11-character number with surrounding spaces still gets
            // the phone icon, while a 10-character number or null gets the satellite icon.
            if (item.getPhoneNum() != null && item.getPhoneNum().trim().length() == 11) {
                helper.setImageResource(R.id.message_from, R.mipmap.phone);
            } else {
                helper.setImageResource(R.id.message_from, R.mipmap.satellite);
            }


        } else {
            helper.setText(R.id.text_left_message, item.getContent());

            helper.setText(R.id.text_left_time, item.getDatetime());
            helper.getView(R.id.right_container).setVisibility(View.GONE);
            helper.getView(R.id.left_container).setVisibility(View.VISIBLE);
            if (item.getPhoneNum() != null && item.getPhoneNum().trim().length() == 11) {
                helper.setImageResource(R.id.message_from, R.mipmap.phone);
            } else {
                helper.setImageResource(R.id.message_from, R.mipmap.satellite);
            }
        }

    }
}
