/*
 * Lists alarms with a checkbox per row and keeps the user's selection in a list. Each bind
 * rebuilds the checkbox state from that list, so recycled views still show the right state.
 * Callers read the selection with getCheckedItems or replace it with setCheckedItems.
 */
package com.company.project.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.jimimodel.Alarm;

import java.util.ArrayList;
import java.util.List;

public class WarnListAdapter extends BaseQuickAdapter<Alarm, BaseViewHolder> {

    public WarnListAdapter(int layoutResId,  List<Alarm> data) {
        super(layoutResId, data);
    }


    /**
     * contains and remove rely on Alarm's equals. The setter stores the caller's list itself, so
     * later taps change that same list.
     */
    private List<Alarm> checkedItems = new ArrayList<>();

    public List<Alarm> getCheckedItems() {
        return checkedItems;
    }

    public void setCheckedItems(List<Alarm> checkedItems) {
        this.checkedItems = checkedItems;
    }

    @Override
    protected void convert(BaseViewHolder helper,  final  Alarm item) {
        //获取checkbox
        CheckBox checkBox = helper.getView(R.id.map_checkbox);
        //给checkbox设置点击监听
        checkBox.setOnClickListener(new View.OnClickListener() {
            // Set again on every bind, so the listener captures the alarm the row now shows. A tap
            // flips the box and the list together to keep them in step.
            @Override
            public void onClick(View view) {
                //取出checkbox，转型
                CheckBox cb = (CheckBox) view;
                //获取是否选中状态
                if (checkedItems.contains(item)){
                    //取消选中
                    cb.setChecked(false);
                    checkedItems.remove(item);
                }else{
                    //选中
                    cb.setChecked(true);
                    checkedItems.add(item);
                }
            }
        });
        //if this item is checked
        if (checkedItems.contains(item)){
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        helper.setText(R.id.item_name,item.getDeviceName());
        helper.setText(R.id.item_date,item.getAlarmTime());
        helper.setText(R.id.item_imei,"IMEI:"+item.getDeviceId());
        helper.setText(R.id.item_state,item.getAlarmName());

    }



}
