/*
 * Lists route points with a checkbox and longitude and latitude text. The selection is kept in
 * checkedItems so it survives view recycling, and the host can read it or swap in its own list.
 */
package com.company.project.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.LuShuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能简述:路书设置页面适配器
 */

public class LuShuAdapter extends BaseQuickAdapter<LuShuItem, BaseViewHolder> {

    private List<LuShuItem> checkedItems = new ArrayList<>();

    public LuShuAdapter(int layoutResId, List<LuShuItem> data) {
        super(layoutResId, data);
    }

    /**
     * The adapter keeps and changes the given list itself, so the caller's list grows and shrinks
     * as boxes are tapped; it must not be null, because every bind calls contains on it.
     */
    public void setCheckedItems(List<LuShuItem> checkedItems) {
        this.checkedItems = checkedItems;
    }

    public List<LuShuItem> getCheckedItems() {
        return checkedItems;
    }


    @Override
    protected void convert(final BaseViewHolder helper, final LuShuItem item) {
        final CheckBox checkBox = helper.getView(R.id.item_check);


        // A click listener is used so the setChecked calls during binding below never change the
        // selection.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (checkedItems.contains(item)) {
                    cb.setChecked(false);
                    checkedItems.remove(item);
                } else {
                    cb.setChecked(true);
                    checkedItems.add(item);
                }
            }
        });

        if (checkedItems.contains(item)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        // The label follows the row's position, not the item: position 0 reads "位置点1", and rows
        // are renumbered when items are added or removed.
        helper.setText(R.id.text_name,"位置点"+(helper.getAdapterPosition()+1));

        helper.setText(R.id.text_jing_du,item.getJingDu());
        helper.setText(R.id.text_wei_du,item.getWeiDu());

    }
}
