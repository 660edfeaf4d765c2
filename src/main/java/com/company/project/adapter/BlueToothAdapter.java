/*
 * Shows each scanned BleDevice by its name in text_bluetooth_name, using whatever row layout the
 * caller passes in, so that layout must contain this view id.
 */
package com.company.project.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.clj.fastble.data.BleDevice;
import com.company.project.R;

import java.util.List;

public class BlueToothAdapter extends BaseQuickAdapter<BleDevice, BaseViewHolder> {

    public BlueToothAdapter(int layoutResId, List<BleDevice> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, BleDevice item) {
        helper.setText(R.id.text_bluetooth_name, item.getName());
    }
}
