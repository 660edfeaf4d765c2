/*
 * Numbers each instruction with its one-based position in the adapter, followed by the item's
 * description.
 */
package com.company.project.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.jimimodel.InstrucetionsOne;

import java.util.List;

public class InstrucetionsAdapter extends BaseQuickAdapter<InstrucetionsOne, BaseViewHolder> {

    public InstrucetionsAdapter(int layoutResId, List<InstrucetionsOne> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, InstrucetionsOne item) {
        // Evaluation runs left to right, so position + 1 is added as ints before "." is appended:
        // position 2 gives "3." rather than "21.".
        helper.setText(R.id.text_item_v1,  helper.getAdapterPosition() + 1 + "." + item.getItemDesc());
    }
}
