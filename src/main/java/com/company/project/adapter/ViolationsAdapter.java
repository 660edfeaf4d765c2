/*
 * Shows each data-type item's name as one row of the violations list, using a fixed row layout.
 */
package com.company.project.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.DataTypeItem;

public class ViolationsAdapter extends BaseQuickAdapter<DataTypeItem, BaseViewHolder> {

    public ViolationsAdapter() {
        super(R.layout.item_violations);
    }

    @Override
    protected void convert(BaseViewHolder holder, DataTypeItem item) {
        try {

            holder.setText(R.id.tv_des, item.getName());

        } catch (Exception e) {

        }
    }
}
