/*
 * Lists data rows with a checkbox each and records the checked items in a list that every bind
 * reads back, so recycled rows show the right state. The message icon is registered as a child
 * click target for the hosting screen.
 */
package com.company.project.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.YouLinData;

import java.util.ArrayList;
import java.util.List;

public class YouLinAdapter extends BaseQuickAdapter<YouLinData 	, BaseViewHolder> {

    public YouLinAdapter( int layoutResId,  List<YouLinData> data) {
        super(layoutResId, data);
    }


    /**
     * contains and remove rely on the data class's equals. The setter stores the caller's list
     * itself rather than a copy, so taps change that list.
     */
    private List<YouLinData> checkedItems = new ArrayList<>();

    public void setCheckedItems(List<YouLinData> checkedItems) {
        this.checkedItems = checkedItems;
    }

    public List<YouLinData> getCheckedItems() {
        return checkedItems;
    }


    @Override
    protected void convert(BaseViewHolder helper,  final  YouLinData item) {
        //获取checkbox
        final CheckBox checkBox = helper.getView(R.id.item_check);
        //给checkbox设置点击监听
        checkBox.setOnClickListener(new View.OnClickListener() {
            // Each bind installs a fresh listener tied to the current item. A tap flips the box
            // and adds or removes the item in the same step.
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

        if (checkedItems.contains(item)){
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        helper.setText(R.id.text_name,"用户:"+item.getCardNum());
        helper.setText(R.id.text_jing_du,item.getJindu());
        helper.setText(R.id.text_wei_du,item.getWeidu());
        helper.setText(R.id.text_content,item.getContent());
        helper.addOnClickListener(R.id.img_message);
    }
}
