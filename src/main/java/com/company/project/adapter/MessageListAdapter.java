/*
 * Binds each message into a list row with name, content, formatted date and an unread badge. It
 * registers the delete and content views as child click targets, so the hosting screen handles
 * those taps through the base adapter's child click listener.
 */
package com.company.project.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.BestNewMessage;
import com.company.project.utils.Utils;

import java.util.List;

public class MessageListAdapter extends BaseQuickAdapter<BestNewMessage, BaseViewHolder> {

    public MessageListAdapter(int layoutResId, List<BestNewMessage> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, BestNewMessage item) {
        helper.setText(R.id.text_name,item.getSurname());
        helper.setText(R.id.text_content,item.getContent());
        // The badge shows only for positive counts, and counts above 9 get the wider background.
        // For example, 5 shows "5" on the oval, 42 shows "42" on the wide background, and 150
        // shows "99+".
        if (item.getNoReadCount()>0) {
            if(item.getNoReadCount()>9){
                helper.setBackgroundRes(R.id.text_un_read,R.drawable.red_more_bg);
            }else {
                helper.setBackgroundRes(R.id.text_un_read,R.drawable.bg_text_oval);
            }
            helper.setVisible(R.id.text_un_read,true);
            helper.setText(R.id.text_un_read, item.getNoReadCount()>99?"99+":item.getNoReadCount()+"");
        } else {
            helper.setVisible(R.id.text_un_read,false);
        }
        helper.setText(R.id.text_date, Utils.transDateShow(item.getDatetime()));
        helper.addOnClickListener(R.id.text_delete);
        helper.addOnClickListener(R.id.layout_content);
    }
}
