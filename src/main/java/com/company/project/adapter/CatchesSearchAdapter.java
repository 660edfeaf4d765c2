/*
 * Shows the getShipNo, getTimes, getTypeSum and getCnt values of each FishCatchs in
 * item_caches_search rows; an exception while binding is dropped, leaving that row partly filled.
 */
package com.company.project.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.FishCatchs;

public class CatchesSearchAdapter extends BaseQuickAdapter<FishCatchs, BaseViewHolder> {

    public CatchesSearchAdapter() {
        super(R.layout.item_caches_search);
    }

    @Override
    protected void convert(BaseViewHolder helper, FishCatchs item) {
        try {
            helper.setText(R.id.tv_ship_name, item.getShipNo());
            helper.setText(R.id.tv_report_times, item.getTimes());
            helper.setText(R.id.tv_type, item.getTypeSum());
            helper.setText(R.id.tv_weight, item.getCnt());
        }catch (Exception ex){}
    }
}
