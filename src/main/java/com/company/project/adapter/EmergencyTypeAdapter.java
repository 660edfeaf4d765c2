/*
 * Renders emergency types as a single-choice list: the row whose code equals selectId gets the
 * selected background and white text, every other row the normal look. setSelectId does not notify
 * the adapter, so the host has to refresh it for a new selection to show.
 */
package com.company.project.adapter;

import android.text.TextUtils;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.EmergencyType;

public class EmergencyTypeAdapter extends BaseQuickAdapter<EmergencyType, BaseViewHolder> {

    /**
     * setSelectId(null) would select rows whose code is null, because TextUtils.equals treats two
     * nulls as equal.
     */
    private String selectId = "";

    public EmergencyTypeAdapter() {
        super(R.layout.item_emergency_type);
    }

    @Override
    protected void convert(BaseViewHolder helper, EmergencyType item) {
        // Any exception while binding is swallowed, leaving the row partly bound.
        try {
            TextView tvName = helper.getView(R.id.tv_name);
            helper.setText(R.id.tv_name, item.getName());
            if (TextUtils.equals(selectId, item.getCode())) {
                tvName.setBackgroundResource(R.drawable.sos_bg_selected);
                tvName.setTextColor(tvName.getResources().getColor(R.color.white));
            } else {
                tvName.setBackgroundResource(R.drawable.sos_normal_bg);
                tvName.setTextColor(tvName.getResources().getColor(R.color.text_home_normal));
            }
        } catch (Exception e) {

        }
    }

    public void setSelectId(String selectId) {
        this.selectId = selectId;
    }

    public String getSelectId() {
        return selectId;
    }
}
