/*
 * Binds one row of a search list: a String item is shown as it is, a Ship shows its ship name, and
 * an item of any other type leaves tv_name unchanged.
 */
package com.company.project.view.popwindow;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.Ship;

public class SearchListAdapter<T> extends BaseQuickAdapter<T, BaseViewHolder> {

    public SearchListAdapter() {
        super(R.layout.item_search_history);
    }

    @Override
    protected void convert(BaseViewHolder holder, T item) {
        if( item instanceof  String){
            holder.setText(R.id.tv_name, item.toString());
        }else if(item instanceof Ship){
            holder.setText(R.id.tv_name, ((Ship) item).getShipName());
        }

    }
}
