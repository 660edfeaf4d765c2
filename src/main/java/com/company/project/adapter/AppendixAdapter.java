/*
 * Lists Appendix items by name in item_appendix rows and passes taps on the name to the
 * child-click listener; an exception while binding is dropped, leaving that row partly filled.
 */
package com.company.project.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.Appendix;

public class AppendixAdapter extends BaseQuickAdapter<Appendix, BaseViewHolder> {

    public AppendixAdapter() {
        super(R.layout.item_appendix);
    }
    @Override
    protected void convert(BaseViewHolder helper, Appendix item) {
        try {
            helper.setText(R.id.tv_name, item.getName());
            helper.addOnClickListener(R.id.tv_name);
        }catch (Exception ex){}
    }
}
