/*
 * Fills one row per port in-and-out record: port name, ship type, ship name, entry and exit
 * counts, and alarm count.
 */
package com.company.project.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.InOutPortSearch;

public class InAndOutSearchAdapter extends BaseQuickAdapter<InOutPortSearch, BaseViewHolder> {

    public InAndOutSearchAdapter() {
        super(R.layout.item_in_and_out_search);
    }

    @Override
    protected void convert(BaseViewHolder helper, InOutPortSearch item) {
        // An exception stops binding partway, so the remaining fields keep what the recycled view
        // last showed.
        try {
            helper.setText(R.id.tv_port_name, item.getPortName());
            helper.setText(R.id.tv_ship_type, item.getShipTypeName());
            helper.setText(R.id.tv_ship_name, item.getShipName());
            helper.setText(R.id.tv_in_times, item.getInNum());
            helper.setText(R.id.tv_out_times, item.getOutNum());
            helper.setText(R.id.tv_num, item.getAlarmNum());
        } catch (Exception e) {

        }
    }
}
