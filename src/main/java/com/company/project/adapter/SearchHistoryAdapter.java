/*
 * Lists past search strings, one string per row, writing each item unchanged into the row's name
 * text view.
 */
package com.company.project.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;

import java.util.List;

public class SearchHistoryAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    private Context context;

    public SearchHistoryAdapter(List<String> list,Context context) {
        super(R.layout.item_search_history, list);
        this.context=context;
    }

    @Override
    protected void convert(BaseViewHolder holder, String item) {
        holder.setText(R.id.tv_name, item);
    }
}
