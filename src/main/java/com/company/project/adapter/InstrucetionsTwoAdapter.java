/*
 * Numbers each function description line with its one-based adapter position.
 */
package com.company.project.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.jimimodel.InstrucetionsTwo;

import java.util.List;

public class InstrucetionsTwoAdapter extends BaseQuickAdapter<InstrucetionsTwo, BaseViewHolder> {

    public InstrucetionsTwoAdapter(int layoutResId, List<InstrucetionsTwo> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, InstrucetionsTwo item) {
        // Integer addition happens before concatenation, so position 0 shows "1." followed by the
        // function description.
        helper.setText(R.id.text_item_v1,  helper.getAdapterPosition() + 1 + "." + item.getFunctionDesc());
    }
}
